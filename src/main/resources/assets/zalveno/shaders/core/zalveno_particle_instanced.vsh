#version 150

in vec2 Corner;
in vec3 InstancePos;
in float InstanceSize;
in vec4 InstanceUv;
in vec4 InstanceColor;
in float InstanceRoll;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 CameraPos;
uniform vec4 CameraRotation;
uniform int FogShape;

out float vertexDistance;
out vec2 texCoord0;
out vec4 vertexColor;

// The corner, rolled about the view axis, then turned by the camera's rotation (a quaternion),
// as vanilla particles face the camera; InstanceUv is u0, v0, u1, v1.
void main() {
    float s = sin(InstanceRoll);
    float c = cos(InstanceRoll);
    vec3 corner = vec3(Corner.x * c - Corner.y * s, Corner.x * s + Corner.y * c, 0.0);
    corner += 2.0 * cross(CameraRotation.xyz, cross(CameraRotation.xyz, corner) + CameraRotation.w * corner);
    vec3 pos = InstancePos - CameraPos + corner * InstanceSize;
    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);
    vertexDistance = FogShape == 0 ? length(pos) : max(length(pos.xz), abs(pos.y));
    texCoord0 = vec2(Corner.x > 0.0 ? InstanceUv.z : InstanceUv.x, Corner.y > 0.0 ? InstanceUv.y : InstanceUv.w);
    vertexColor = InstanceColor;
}
