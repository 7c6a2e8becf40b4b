/*
 * Native part of com.ixlevan.project.module.serialport.SerialPortManager: opens a serial device
 * and sets its line in raw mode with termios. Built by the Maven build with gcc, and on Android
 * with the NDK (Android.mk).
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static const struct { jint rate; speed_t speed; } speeds[] = {
    {50, B50}, {75, B75}, {110, B110}, {134, B134}, {150, B150}, {200, B200}, {300, B300},
    {600, B600}, {1200, B1200}, {1800, B1800}, {2400, B2400}, {4800, B4800}, {9600, B9600},
    {19200, B19200}, {38400, B38400}, {57600, B57600}, {115200, B115200}, {230400, B230400},
    {460800, B460800}, {500000, B500000}, {576000, B576000}, {921600, B921600},
    {1000000, B1000000}, {1152000, B1152000}, {1500000, B1500000}, {2000000, B2000000},
    {2500000, B2500000}, {3000000, B3000000}, {3500000, B3500000}, {4000000, B4000000},
};

static const tcflag_t sizes[] = {CS5, CS6, CS7, CS8};

static int set_line(int fd, jint baudRate, jint dataBits, jint parity, jint stopBits, jint flowCon)
{
    struct termios t;
    unsigned i;
    for (i = 0; i < sizeof(speeds) / sizeof(speeds[0]) && speeds[i].rate != baudRate; i++) {
    }
    if (i == sizeof(speeds) / sizeof(speeds[0]) || dataBits < 5 || dataBits > 8 || parity < 0
            || parity > 2 || stopBits < 1 || stopBits > 2 || flowCon < 0 || flowCon > 1
            || tcgetattr(fd, &t) != 0) {
        return -1;
    }
    cfmakeraw(&t);
    cfsetispeed(&t, speeds[i].speed);
    cfsetospeed(&t, speeds[i].speed);
    t.c_cflag &= ~(CSIZE | PARENB | PARODD | CSTOPB | CRTSCTS);
    t.c_cflag |= sizes[dataBits - 5] | CLOCAL | CREAD;
    if (parity != 0) {
        t.c_cflag |= parity == 1 ? PARENB | PARODD : PARENB;
        t.c_iflag |= INPCK;
    }
    if (stopBits == 2) {
        t.c_cflag |= CSTOPB;
    }
    if (flowCon == 1) {
        t.c_cflag |= CRTSCTS;
    }
    /* A read returns after 0.1 s without data, so the reading thread can stop. */
    t.c_cc[VMIN] = 0;
    t.c_cc[VTIME] = 1;
    return tcsetattr(fd, TCSANOW, &t);
}

JNIEXPORT jobject JNICALL Java_com_ixlevan_project_module_serialport_SerialPortManager_open(
        JNIEnv *env, jclass cls, jstring path, jint baudRate, jint dataBits, jint parity,
        jint stopBits, jint flowCon)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(name, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0) {
        return NULL;
    }
    if (set_line(fd, baudRate, dataBits, parity, stopBits, flowCon) != 0) {
        close(fd);
        return NULL;
    }
    jclass type = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject descriptor = (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "()V"));
    (*env)->SetIntField(env, descriptor, (*env)->GetFieldID(env, type, "fd", "I"), fd);
    return descriptor;
}
