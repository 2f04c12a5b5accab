// Stand-in for the host's interface dev.engine_room.flywheel.api.model.Mesh (Flywheel): vertices for the GPU.
package dev.engine_room.flywheel.api.model;

import dev.engine_room.flywheel.api.vertex.MutableVertexList;

import org.joml.Vector4fc;

public interface Mesh {
    int vertexCount();

    void write(MutableVertexList vertexList);

    /** Centre in x, y, z and radius in w. */
    Vector4fc boundingSphere();
}
