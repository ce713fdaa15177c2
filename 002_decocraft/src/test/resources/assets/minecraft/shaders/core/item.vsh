#version 330

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 Light0_Direction;
uniform vec3 Light1_Direction;

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in vec3 Normal;

out vec4 vertexColor;
out vec2 texCoord0;

vec4 minecraft_mix_light(vec3 first, vec3 second, vec3 normal, vec4 color) {
    float light = min(1.0, 0.4 + 0.6 * (max(0.0, dot(first, normal)) + max(0.0, dot(second, normal))));
    return vec4(color.rgb * light, color.a);
}

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    vertexColor = minecraft_mix_light(Light0_Direction, Light1_Direction, Normal, Color);
    texCoord0 = UV0;
}
