#version 150

in vec3 LocalPos;
in vec2 Uv;
in float Part;
in vec3 InstancePos;
in float InstanceAge;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

out vec2 texCoord0;

// Places the unit cube of each part as BlazeBatchRenderer's CPU path does: part 0 is the head,
// parts 1 to 12 the rods, three rings of four spinning around the blaze.
void main() {
    int part = int(Part + 0.5);
    vec3 center = vec3(0.0, 1.5, 0.0);
    vec3 size = vec3(1.0);
    if (part > 0) {
        int rod = part - 1;
        int ring = rod / 4;
        float angle;
        float radius;
        float height;
        float bob;
        if (ring == 0) {
            angle = InstanceAge * 3.14159265 * -0.1;
            radius = 0.56;
            height = 0.38;
            bob = cos((float(rod) * 2.0 + InstanceAge) * 0.25);
        } else if (ring == 1) {
            angle = 0.7853982 + InstanceAge * 3.14159265 * 0.03;
            radius = 0.44;
            height = 0.63;
            bob = cos((float(rod) * 2.0 + InstanceAge) * 0.25);
        } else {
            angle = 0.47123894 + InstanceAge * 3.14159265 * -0.05;
            radius = 0.31;
            height = 1.19;
            bob = cos((float(rod) * 1.5 + InstanceAge) * 0.5);
        }
        angle += float(rod - ring * 4);
        center = vec3(cos(angle) * radius + 0.0625, 1.0 + height + bob * 0.0625, sin(angle) * radius + 0.0625);
        size = vec3(0.125, 1.0, 0.125);
    }
    gl_Position = ProjMat * ModelViewMat * vec4(InstancePos + center + LocalPos * size, 1.0);
    texCoord0 = Uv;
}
