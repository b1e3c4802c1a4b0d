/*
 * infoct: JNI probes for com.galnolix.reportinfo.jni.Native and NativeInfo.
 * Each function reads one Linux kernel interface (uname(2), sysinfo(2), statfs(2),
 * stat(2), environ, /proc, ioctl, getauxval, dl_iterate_phdr, prctl) and returns
 * what it finds, or a plain "unknown" value (-1, "" or "unavailable: ...").
 * Only the methods the app calls are implemented. Needs only libc.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <link.h>
#include <net/if.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <linux/types.h>
#include <sys/auxv.h>
#include <sys/ioctl.h>
#include <sys/prctl.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/statfs.h>
#include <sys/sysinfo.h>
#include <sys/utsname.h>

extern char **environ;

struct binder_version { __s32 protocol_version; };
#define BINDER_VERSION _IOWR('b', 9, struct binder_version)

#define JNI_NATIVE(ret, name) JNIEXPORT ret JNICALL \
    Java_com_galnolix_reportinfo_jni_Native_##name(JNIEnv *env, jclass cls)

/* Builds a String[] from n C strings. */
static jobjectArray str_array(JNIEnv *env, char *const *s, int n)
{
    jclass str = (*env)->FindClass(env, "java/lang/String");
    jobjectArray arr = str ? (*env)->NewObjectArray(env, n, str, NULL) : NULL;
    for (int i = 0; arr && i < n; i++) {
        jstring js = (*env)->NewStringUTF(env, s[i]);
        if (!js)
            return NULL;
        (*env)->SetObjectArrayElement(env, arr, i, js);
        (*env)->DeleteLocalRef(env, js);
    }
    return arr;
}

static jstring hex_str(JNIEnv *env, uintptr_t v)
{
    char buf[32] = "";
    if (v)
        snprintf(buf, sizeof buf, "0x%lx", (unsigned long)v);
    return (*env)->NewStringUTF(env, buf);
}

/* Interface names a VPN client typically creates. */
static int vpn_name(const char *name)
{
    static const char *const pre[] = { "tun", "ppp", "tap", "wg", "ipsec", "utun" };
    for (size_t i = 0; i < sizeof pre / sizeof pre[0]; i++)
        if (!strncmp(name, pre[i], strlen(pre[i])))
            return 1;
    return 0;
}

/* 1 if the interface is IFF_UP, 0 otherwise (including on error). */
static int if_up(int sock, const char *name)
{
    struct ifreq ifr;
    memset(&ifr, 0, sizeof ifr);
    snprintf(ifr.ifr_name, sizeof ifr.ifr_name, "%s", name);
    return ioctl(sock, SIOCGIFFLAGS, &ifr) == 0 && (ifr.ifr_flags & IFF_UP);
}

JNI_NATIVE(jobjectArray, uname)
{
    struct utsname u;
    if (uname(&u) != 0)
        return NULL;
    char *f[5] = { u.sysname, u.nodename, u.release, u.version, u.machine };
    return str_array(env, f, 5);
}

JNI_NATIVE(jlong, getMemTotalSize)
{
    struct sysinfo si;
    return sysinfo(&si) == 0 ? (jlong)si.totalram * si.mem_unit : -1;
}

JNIEXPORT jlong JNICALL
Java_com_galnolix_reportinfo_jni_Native_getFsType(JNIEnv *env, jclass cls, jstring path)
{
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    struct statfs st;
    jlong r = p && statfs(p, &st) == 0 ? (jlong)st.f_type : -1;
    if (p)
        (*env)->ReleaseStringUTFChars(env, path, p);
    return r;
}

JNI_NATIVE(jobjectArray, getEnvironmentVariables)
{
    int n = 0;
    while (environ && environ[n])
        n++;
    return str_array(env, environ, n);
}

JNI_NATIVE(jlong, getDataUserAccessTime)
{
    struct stat st;
    return stat("/data/user", &st) == 0 ? (jlong)st.st_atime : -1;
}

/* Interface names come from /proc/net/dev ("  name: counters..."). */
JNI_NATIVE(jint, checkVpnUsage)
{
    FILE *f = fopen("/proc/net/dev", "re");
    int sock = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0), found = 0;
    char line[512], name[IFNAMSIZ];
    while (f && sock >= 0 && !found && fgets(line, sizeof line, f)) {
        int colon = 0;
        if (sscanf(line, " %15[^: ]:%n", name, &colon) == 1 && colon)
            found = vpn_name(name) && if_up(sock, name);
    }
    if (f)
        fclose(f);
    if (sock >= 0)
        close(sock);
    return found;
}

/* SIOCGIFCONF lists interfaces that have an IPv4 address; out is kept as ",a,b,". */
JNI_NATIVE(jstring, checkVpnByIoctl)
{
    char out[1024] = ",", name[IFNAMSIZ + 2];
    struct ifconf ifc = { .ifc_len = 0, .ifc_buf = NULL };
    int sock = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    if (sock >= 0 && ioctl(sock, SIOCGIFCONF, &ifc) == 0 && ifc.ifc_len > 0
            && (ifc.ifc_buf = malloc(ifc.ifc_len)) && ioctl(sock, SIOCGIFCONF, &ifc) == 0) {
        for (size_t i = 0; i < ifc.ifc_len / sizeof(struct ifreq); i++) {
            const char *raw = ifc.ifc_req[i].ifr_name;
            char ifn[IFNAMSIZ]; /* alias labels such as "tun0:1" count as "tun0" */
            snprintf(ifn, sizeof ifn, "%.*s", (int)strcspn(raw, ":"), raw);
            snprintf(name, sizeof name, ",%s,", ifn);
            if (vpn_name(ifn) && if_up(sock, ifn) && !strstr(out, name)
                    && strlen(out) + strlen(name) < sizeof out)
                strcat(out, name + 1);
        }
    }
    free(ifc.ifc_buf);
    if (sock >= 0)
        close(sock);
    out[strlen(out) - 1] = '\0';
    return (*env)->NewStringUTF(env, out + (out[0] == ','));
}

JNI_NATIVE(jstring, getDlStartAddress)
{
    return hex_str(env, getauxval(AT_BASE));
}

/* Looks the symbol up in the dynamic symbol table of the object loaded at AT_BASE. */
struct sym_query { ElfW(Addr) base; const char *name; ElfW(Addr) addr; };

/* Dynamic-section pointers may be stored relative (bionic) or already relocated (glibc). */
static ElfW(Addr) rel(ElfW(Addr) p, ElfW(Addr) base) { return p < base ? p + base : p; }

static int find_sym(struct dl_phdr_info *info, size_t size, void *data)
{
    struct sym_query *q = data;
    const ElfW(Dyn) *dyn = NULL;
    if (info->dlpi_addr != q->base)
        return 0;
    for (int i = 0; i < info->dlpi_phnum; i++)
        if (info->dlpi_phdr[i].p_type == PT_DYNAMIC)
            dyn = (const ElfW(Dyn) *)(info->dlpi_addr + info->dlpi_phdr[i].p_vaddr);
    const ElfW(Sym) *sym = NULL;
    const char *str = NULL;
    const uint32_t *hash = NULL, *gnu = NULL;
    for (; dyn && dyn->d_tag != DT_NULL; dyn++) {
        ElfW(Addr) p = rel(dyn->d_un.d_ptr, q->base);
        switch (dyn->d_tag) {
        case DT_SYMTAB: sym = (const ElfW(Sym) *)p; break;
        case DT_STRTAB: str = (const char *)p; break;
        case DT_HASH: hash = (const uint32_t *)p; break;
        case DT_GNU_HASH: gnu = (const uint32_t *)p; break;
        }
    }
    uint32_t n = 0;
    if (hash) {
        n = hash[1]; /* nchain equals the number of symbols */
    } else if (gnu) { /* highest bucket start, then follow its chain to the end bit */
        const uint32_t *buckets = (const uint32_t *)((const ElfW(Addr) *)(gnu + 4) + gnu[2]);
        const uint32_t *chain = buckets + gnu[0] - gnu[1];
        for (uint32_t b = 0; b < gnu[0]; b++)
            if (buckets[b] > n)
                n = buckets[b];
        if (n >= gnu[1])
            while (!(chain[n++] & 1))
                ;
    }
    for (uint32_t i = 0; sym && str && i < n; i++)
        if (sym[i].st_shndx != SHN_UNDEF && !strcmp(str + sym[i].st_name, q->name))
            q->addr = q->base + sym[i].st_value;
    return 1;
}

static ElfW(Addr) rtld_db_dlactivity(void)
{
    struct sym_query q = { getauxval(AT_BASE), "rtld_db_dlactivity", 0 };
    if (q.base)
        dl_iterate_phdr(find_sym, &q);
    return q.addr;
}

JNI_NATIVE(jstring, getRtldDbDlactivityAddress)
{
    return hex_str(env, rtld_db_dlactivity());
}

JNI_NATIVE(jlong, getRtldDbDlactivityValue)
{
    ElfW(Addr) a = rtld_db_dlactivity();
    return a ? (jlong)*(const uintptr_t *)a : -1;
}

JNI_NATIVE(jint, getDumpableStatus)
{
    return prctl(PR_GET_DUMPABLE, 0, 0, 0, 0);
}

/* TracerPid from /proc/self/status: 0 when not traced, -1 if unreadable. */
JNI_NATIVE(jint, getDumpableDebugStatus)
{
    FILE *f = fopen("/proc/self/status", "re");
    char line[256];
    int pid = -1;
    while (f && pid < 0 && fgets(line, sizeof line, f))
        sscanf(line, "TracerPid: %d", &pid);
    if (f)
        fclose(f);
    return pid;
}

JNIEXPORT jstring JNICALL
Java_com_galnolix_reportinfo_jni_NativeInfo_getBinderVersion(JNIEnv *env, jobject obj)
{
    char buf[128];
    struct binder_version v = { 0 };
    int fd = open("/dev/binder", O_RDWR | O_CLOEXEC);
    if (fd < 0 || ioctl(fd, BINDER_VERSION, &v) != 0)
        snprintf(buf, sizeof buf, "unavailable: %s", strerror(errno));
    else
        snprintf(buf, sizeof buf, "%d", v.protocol_version);
    if (fd >= 0)
        close(fd);
    return (*env)->NewStringUTF(env, buf);
}
