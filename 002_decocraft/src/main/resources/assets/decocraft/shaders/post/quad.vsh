#version 330

// DecoPostPasses' unit square, corners (0, 0) to (1, 1), over the whole target
in vec3 Position;

out vec2 texCoord;

void main() {
    gl_Position = vec4(Position.xy * 2.0 - 1.0, 0.0, 1.0);
    texCoord = Position.xy;
}
