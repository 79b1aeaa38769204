/*
 * Stand-in for the map library's native part, libvtm-jni (no build for a desktop JVM is served).
 * TextureMapView loads it with System.loadLibrary("vtm-jni"); the build compiles this file with gcc
 * into libvtm-jni.so and puts its folder on java.library.path. It holds only the 4x4 matrix that
 * the map's viewport computes with (org.oscim.renderer.GLMatrix): column-major floats, as OpenGL
 * reads them. Tessellation for vector tiles is left out: the app shows bitmap tiles only.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define M(p) ((float *) (intptr_t) (p))
#define FN(name) JNICALL Java_org_oscim_renderer_GLMatrix_##name

static void set_identity(float *m) {
    memset(m, 0, 16 * sizeof(float));
    m[0] = m[5] = m[10] = m[15] = 1;
}

/* r = a * b; r may be a or b */
static void multiply(float *r, const float *a, const float *b) {
    float t[16];
    for (int c = 0; c < 4; c++)
        for (int i = 0; i < 4; i++)
            t[c * 4 + i] = a[i] * b[c * 4] + a[4 + i] * b[c * 4 + 1] + a[8 + i] * b[c * 4 + 2] + a[12 + i] * b[c * 4 + 3];
    memcpy(r, t, sizeof(t));
}

/* projects (x, y, z, 1) and divides by w */
static void project(const float *m, const float *in, float *out, int dims) {
    float x = in[0], y = in[1], z = dims == 3 ? in[2] : 0;
    float w = m[3] * x + m[7] * y + m[11] * z + m[15];
    out[0] = (m[0] * x + m[4] * y + m[8] * z + m[12]) / w;
    out[1] = (m[1] * x + m[5] * y + m[9] * z + m[13]) / w;
    if (dims == 3) out[2] = (m[2] * x + m[6] * y + m[10] * z + m[14]) / w;
}

JNIEXPORT jlong FN(alloc)(JNIEnv *env, jclass c) {
    float *m = malloc(16 * sizeof(float));
    set_identity(m);
    return (jlong) (intptr_t) m;
}

JNIEXPORT void FN(delete)(JNIEnv *env, jclass c, jlong p) { free(M(p)); }

JNIEXPORT void FN(set)(JNIEnv *env, jclass c, jlong p, jfloatArray v) {
    (*env)->GetFloatArrayRegion(env, v, 0, 16, M(p));
}

JNIEXPORT void FN(get)(JNIEnv *env, jclass c, jlong p, jfloatArray v) {
    (*env)->SetFloatArrayRegion(env, v, 0, 16, M(p));
}

JNIEXPORT void FN(copy)(JNIEnv *env, jclass c, jlong p, jlong src) { memcpy(M(p), M(src), 16 * sizeof(float)); }

JNIEXPORT void FN(identity)(JNIEnv *env, jclass c, jlong p) { set_identity(M(p)); }

JNIEXPORT void FN(mul)(JNIEnv *env, jclass c, jlong p, jlong rhs) { multiply(M(p), M(p), M(rhs)); }

JNIEXPORT void FN(smul)(JNIEnv *env, jclass c, jlong p, jlong lhs, jlong rhs) { multiply(M(p), M(lhs), M(rhs)); }

JNIEXPORT void FN(smulrhs)(JNIEnv *env, jclass c, jlong p, jlong rhs) { multiply(M(p), M(p), M(rhs)); }

JNIEXPORT void FN(smullhs)(JNIEnv *env, jclass c, jlong p, jlong lhs) { multiply(M(p), M(lhs), M(p)); }

JNIEXPORT void FN(strans)(JNIEnv *env, jclass c, jlong p, jlong src) {
    float t[16];
    for (int i = 0; i < 4; i++)
        for (int j = 0; j < 4; j++)
            t[i * 4 + j] = M(src)[j * 4 + i];
    memcpy(M(p), t, sizeof(t));
}

JNIEXPORT void FN(prj)(JNIEnv *env, jclass c, jlong p, jfloatArray v) {
    float pt[3];
    (*env)->GetFloatArrayRegion(env, v, 0, 3, pt);
    project(M(p), pt, pt, 3);
    (*env)->SetFloatArrayRegion(env, v, 0, 3, pt);
}

static void project_array(JNIEnv *env, const float *m, jfloatArray src, int srcOff, jfloatArray dst, int dstOff, int cnt, int dims) {
    float *in = (*env)->GetFloatArrayElements(env, src, NULL);
    float *out = dst == src ? in : (*env)->GetFloatArrayElements(env, dst, NULL);
    for (int i = 0; i < cnt; i++)
        project(m, in + srcOff + i * dims, out + dstOff + i * dims, dims);
    if (out != in) (*env)->ReleaseFloatArrayElements(env, dst, out, 0);
    (*env)->ReleaseFloatArrayElements(env, src, in, 0);
}

JNIEXPORT void FN(prj3D)(JNIEnv *env, jclass c, jlong p, jfloatArray v, jint off, jint cnt) {
    project_array(env, M(p), v, off, v, off, cnt, 3);
}

JNIEXPORT void FN(prj2D)(JNIEnv *env, jclass c, jlong p, jfloatArray v, jint off, jint cnt) {
    project_array(env, M(p), v, off, v, off, cnt, 2);
}

JNIEXPORT void FN(prj2D2)(JNIEnv *env, jclass c, jlong p, jfloatArray src, jint srcOff, jfloatArray dst, jint dstOff, jint cnt) {
    project_array(env, M(p), src, srcOff, dst, dstOff, cnt, 2);
}

/* rotation by a degrees around the axis (x, y, z) */
JNIEXPORT void FN(setRotation)(JNIEnv *env, jclass c, jlong p, jfloat a, jfloat x, jfloat y, jfloat z) {
    float *m = M(p);
    float len = sqrtf(x * x + y * y + z * z), r = a * (float) M_PI / 180, s = sinf(r), co = cosf(r), nc = 1 - co;
    set_identity(m);
    if (len == 0) return;
    x /= len; y /= len; z /= len;
    m[0] = x * x * nc + co;     m[4] = x * y * nc - z * s;  m[8] = x * z * nc + y * s;
    m[1] = y * x * nc + z * s;  m[5] = y * y * nc + co;     m[9] = y * z * nc - x * s;
    m[2] = x * z * nc - y * s;  m[6] = y * z * nc + x * s;  m[10] = z * z * nc + co;
}

JNIEXPORT void FN(setScale)(JNIEnv *env, jclass c, jlong p, jfloat x, jfloat y, jfloat z) {
    set_identity(M(p));
    M(p)[0] = x; M(p)[5] = y; M(p)[10] = z;
}

JNIEXPORT void FN(setTranslation)(JNIEnv *env, jclass c, jlong p, jfloat x, jfloat y, jfloat z) {
    set_identity(M(p));
    M(p)[12] = x; M(p)[13] = y; M(p)[14] = z;
}

/* translation (x, y), then scale s in x and y */
JNIEXPORT void FN(setTransScale)(JNIEnv *env, jclass c, jlong p, jfloat x, jfloat y, jfloat s) {
    set_identity(M(p));
    M(p)[0] = s; M(p)[5] = s; M(p)[12] = x; M(p)[13] = y;
}

JNIEXPORT void FN(setValueAt)(JNIEnv *env, jclass c, jlong p, jint pos, jfloat v) { M(p)[pos] = v; }

/* moves depth a little per step, so layers drawn at one depth keep their order */
JNIEXPORT void FN(addDepthOffset)(JNIEnv *env, jclass c, jlong p, jint delta) {
    M(p)[10] *= 1 + delta / 4096.0f;
}

JNIEXPORT jobject FN(getBuffer)(JNIEnv *env, jclass c, jlong p) {
    return (*env)->NewDirectByteBuffer(env, M(p), 16 * sizeof(float));
}
