/*
 * The PolarPlus native library: WinNative.cmd and WinNative.cls on Windows, and
 * LinuxNative.launchEditor on HP-UX, each through the system's command processor.
 *
 * Linux or HP-UX: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *                     -o libPolarPlus.so src/main/c/PolarPlus.c
 * Windows (MinGW): gcc -shared -I%JAVA_HOME%\include -I%JAVA_HOME%\include\win32
 *                     -o PolarPlus.dll src/main/c/PolarPlus.c
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT void JNICALL Java_com_aliyun_polardb2_WinNative_cmd(JNIEnv *env, jclass cls)
{
  system("cmd");
}

JNIEXPORT void JNICALL Java_com_aliyun_polardb2_WinNative_cls(JNIEnv *env, jclass cls)
{
  system("cls");
}

JNIEXPORT void JNICALL Java_com_aliyun_polardb2_LinuxNative_launchEditor(JNIEnv *env, jclass cls,
                                                                      jstring editor, jstring file)
{
  const char *e = (*env)->GetStringUTFChars(env, editor, NULL);
  const char *f = (*env)->GetStringUTFChars(env, file, NULL);
  char *command = malloc(strlen(e) + strlen(f) + 4);

  if (command != NULL)
  {
    strcpy(command, e);
    strcat(command, " \"");
    strcat(command, f);
    strcat(command, "\"");
    system(command);
    free(command);
  }
  (*env)->ReleaseStringUTFChars(env, editor, e);
  (*env)->ReleaseStringUTFChars(env, file, f);
}
