/* Stand-in for the device's libposcom.so: a port is any tty; UART n is $POSCOM_DEV/ttyS<n> (POSCOM_DEV
 * is /dev when unset); power and UART lines are logged to $POSCOM_DEV/lines */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>
#include <openssl/des.h>
#define J(name) Java_com_valtezo_SerialPortNative_##name
#define C(name) J(Java_1com_1pos_1Control_1##name)
#define PORT(type, name, ...) JNIEXPORT type J(name)(JNIEnv *e, jobject o, ##__VA_ARGS__)
#define POS(type, name, ...) JNIEXPORT type C(name)(JNIEnv *e, jclass c, ##__VA_ARGS__)
#define CTX (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "mNativeContext", "I")
#define FD (*e)->GetIntField(e, o, CTX)
#define U(n) uart[(n) & 63]
static int uart[64];

static jint io(JNIEnv *e, jint n, jint want) {
  if (n < want && !(*e)->ExceptionCheck(e)) (*e)->ThrowNew(e, (*e)->FindClass(e, "java/io/IOException"), strerror(errno));
  return n;
}
static jint rd(JNIEnv *e, int f, jbyteArray a, jint len) {
  jbyte *b = malloc(len); jint n = read(f, b, len);
  if (n > 0) (*e)->SetByteArrayRegion(e, a, 0, n, b);
  free(b); return n;
}
static jint wr(JNIEnv *e, int f, jbyteArray a, jint len) {
  jbyte *b = malloc(len); (*e)->GetByteArrayRegion(e, a, 0, len, b);
  jint n = (*e)->ExceptionCheck(e) ? -1 : write(f, b, len);
  free(b); return n;
}
static int dev(const char *name, int flags) {
  char p[4096]; const char *d = getenv("POSCOM_DEV");
  snprintf(p, sizeof p, "%s/%s", d ? d : "/dev", name); return open(p, flags, 0644);
}
static jint line(const char *format, int a) {
  int f = dev("lines", O_WRONLY | O_APPEND | O_CREAT);
  return f < 0 ? -1 : (dprintf(f, format, a), close(f));
}

PORT(jboolean, native_1open, jstring name) {
  const char *p = (*e)->GetStringUTFChars(e, name, 0); int f = open(p, O_RDWR | O_NOCTTY);
  (*e)->ReleaseStringUTFChars(e, name, p); (*e)->SetIntField(e, o, CTX, f); return f >= 0;
}
PORT(void, native_1init, jint speed, jint timeout) {
  struct termios t; int f = FD;
  /* Reads give 0 after timeout tenths of a second of silence. */
  if (tcgetattr(f, &t) || (cfmakeraw(&t), cfsetspeed(&t, speed))
      || (t.c_cc[VMIN] = 0, t.c_cc[VTIME] = timeout, tcsetattr(f, TCSANOW, &t))) io(e, -1, 0);
}
PORT(void, native_1close) { close(FD); }
PORT(jint, native_1read_1direct, jobject buf, jint len) { return io(e, read(FD, (*e)->GetDirectBufferAddress(e, buf), len), 0); }
PORT(jint, native_1read_1array, jbyteArray buf, jint len) { return io(e, rd(e, FD, buf, len), 0); }
PORT(void, native_1write_1direct, jobject buf, jint len) { io(e, write(FD, (*e)->GetDirectBufferAddress(e, buf), len), len); }
PORT(void, native_1write_1array, jbyteArray buf, jint len) { io(e, wr(e, FD, buf, len), len); }
PORT(void, native_1send_1break) { tcsendbreak(FD, 0); }

POS(jint, power_1cntl, jint ctl) { return line("power %d\n", ctl); }
POS(jint, uart_1cntl, jint ctl) { return line("uart %d\n", ctl); }
POS(jint, OpenPower, jint n) { return line("power%d 1\n", n); }
POS(jint, init, jint n) { char t[16]; snprintf(t, sizeof t, "ttyS%d", n); return U(n) = dev(t, O_RDWR | O_NOCTTY); }
POS(jint, init_1UART2) { return C(init)(e, c, 2); }
POS(jint, deInit, jint n) { close(U(n)); return 0; }
POS(jint, send_1command, jint n, jbyteArray cmd) { return wr(e, U(n), cmd, (*e)->GetArrayLength(e, cmd)); }
POS(jint, send_11byte, jint n, jbyte b) { return write(U(n), &b, 1); }
POS(jint, read, jint n, jbyteArray buf) { return rd(e, U(n), buf, (*e)->GetArrayLength(e, buf)); }
POS(jint, getRAW, jint n, jbyteArray buf, jint len) { return rd(e, U(n), buf, len); }
POS(jbyte, read_11byte, jint n) { jbyte b = 0; read(U(n), &b, 1); return b; }

/* Keys K1 K1 K1, K1 K2 K1 or K1 K2 K3 from 8, 16 or 24 key bytes. */
static jint des(JNIEnv *e, jbyteArray key, jbyteArray in, jbyteArray out, jint len, int count) {
  jbyte k[24], *a = (*e)->GetByteArrayElements(e, in, 0), *b = (*e)->GetByteArrayElements(e, out, 0);
  DES_key_schedule s[3];
  (*e)->GetByteArrayRegion(e, key, 0, 8 * count, k);
  for (int i = 0; i < 3; i++) DES_set_key_unchecked((const_DES_cblock *)(k + 8 * (i % count)), &s[i]);
  for (int i = 0; i + 8 <= len; i += 8)
    DES_ecb3_encrypt((const_DES_cblock *)(a + i), (DES_cblock *)(b + i), s, s + 1, s + 2, DES_ENCRYPT);
  (*e)->ReleaseByteArrayElements(e, in, a, JNI_ABORT); (*e)->ReleaseByteArrayElements(e, out, b, 0);
  return 0;
}
#define DES(name, count) POS(jint, name, jint n, jbyteArray key, jbyteArray in, jbyteArray out, jint len) { return des(e, key, in, out, len, count); }
DES(des, 1)
DES(des16, 2)
DES(des24, 3)

/* CRC-16/CCITT-FALSE: polynomial 0x1021, start 0xFFFF, no reflection, no final xor. */
POS(jint, crc, jbyteArray buf, jint len, jbyteArray buf2) {
  jbyte *b = (*e)->GetByteArrayElements(e, buf, 0); unsigned r = 0xFFFF;
  for (int i = 0; i < len; i++) {
    r ^= (unsigned char)b[i] << 8;
    for (int k = 0; k < 8; k++) r = (r << 1 ^ (r & 0x8000 ? 0x1021 : 0)) & 0xFFFF;
  }
  (*e)->ReleaseByteArrayElements(e, buf, b, JNI_ABORT);
  (*e)->SetByteArrayRegion(e, buf2, 0, 2, (jbyte[]){r >> 8, r}); return r;
}
