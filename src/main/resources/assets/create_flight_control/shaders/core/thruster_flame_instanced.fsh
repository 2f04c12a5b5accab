#version 330 core

uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;

in vec4 vertexColor;
in float vertexDistance;

out vec4 fragColor;

void main() {
    vec4 color = vertexColor * ColorModulator;
    // Linear fog fades the flame out between FogStart and FogEnd.
    float fog = vertexDistance <= FogStart ? 1.0 : clamp((FogEnd - vertexDistance) / (FogEnd - FogStart), 0.0, 1.0);
    fragColor = vec4(color.rgb, color.a * fog);
}
