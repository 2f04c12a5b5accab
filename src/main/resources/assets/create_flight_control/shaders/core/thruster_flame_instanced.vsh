#version 330 core

// One flame particle per instance, drawn as the four side faces of its box (see ThrusterFlameGpu).
// Corner picks the sign of the length (x), width (y) and height (z) half-axes.
layout(location = 0) in vec3 Corner;
// ThrusterFlameParticles slots, four floats each: origin and negated age, velocity and life,
// radial offset and alpha, then the length, width and height half-axes.
layout(location = 1) in vec4 OriginAge;
layout(location = 2) in vec4 VelocityLife;
layout(location = 3) in vec4 RadialAlpha;
layout(location = 4) in vec4 LengthAxis;
layout(location = 5) in vec4 WidthAxis;
layout(location = 6) in vec4 HeightAxis;

uniform mat4 Pose;
uniform mat4 ViewProjection;
uniform vec3 FlameColor;
uniform vec3 NozzleOrigin;
uniform vec3 NozzleAxis;
// Negative: no radius limit.
uniform float Radius;
uniform int FogShape;

out vec4 vertexColor;
out float vertexDistance;

void main() {
    float life = VelocityLife.w;
    float age = -OriginAge.w;
    float t = min(1.0, age / life);
    age = min(age, life);
    float radial = 1.0 - age / life;
    vec3 center = OriginAge.xyz + VelocityLife.xyz * age + RadialAlpha.xyz * radial;
    vec3 position = center + Corner.x * LengthAxis.xyz + Corner.y * WidthAxis.xyz + Corner.z * HeightAxis.xyz;

    // Only the distance from the nozzle axis is limited; the position along it is kept.
    if (Radius >= 0.0) {
        vec3 offset = position - NozzleOrigin;
        float axial = dot(offset, NozzleAxis);
        vec3 across = offset - axial * NozzleAxis;
        float distance = length(across);
        if (distance > Radius) {
            position = NozzleOrigin + axial * NozzleAxis + across * (Radius / distance);
        }
    }

    // Born 60% of the way to white, fading to the flame colour; alpha falls off quadratically.
    vec3 birth = FlameColor + (1.0 - FlameColor) * 0.6;
    vertexColor = vec4(mix(birth, FlameColor, t), RadialAlpha.w * (1.0 - t * t));

    vec4 posed = Pose * vec4(position, 1.0);
    vertexDistance = FogShape == 0 ? length(posed.xyz) : max(length(posed.xz), abs(posed.y));
    gl_Position = ViewProjection * posed;
}
