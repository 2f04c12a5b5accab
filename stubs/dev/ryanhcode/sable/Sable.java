// Stand-in for the host's class dev.ryanhcode.sable.Sable (Sable): the entry point holding the helper.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.SableHelper;

public class Sable {
    public static final SableHelper HELPER = new SableHelper();
}
