#include <jni.h>
JNIEXPORT jstring JNICALL Java_com_jalnerex_manager_player_PlayerService_state(JNIEnv *env, jobject o) { return (*env)->NewStringUTF(env, "DISCONNECTED"); }
JNIEXPORT jint JNICALL Java_com_jalnerex_manager_player_PlayerService_doInit(JNIEnv *env, jobject o, jstring a, jstring b, jstring c, jstring d, jint e, jint f, jint g, jint h, jint i, jint j) { return 0; }
JNIEXPORT jint JNICALL Java_com_jalnerex_manager_player_PlayerService_doScan(JNIEnv *env, jobject o) { return 0; }
JNIEXPORT jint JNICALL Java_com_jalnerex_manager_player_PlayerService_doPull(JNIEnv *env, jobject o, jobject f, jobject q) { return 0; }
JNIEXPORT jint JNICALL Java_com_jalnerex_manager_player_PlayerService_doDisconnect(JNIEnv *env, jobject o) { return 0; }
