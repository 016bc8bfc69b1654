/*
 * Native song database (main-jni) behind DBService and SongInfoExt.
 *
 * The database file is UTF-8 text, one song a line, tab-separated: number, tone, temp, release,
 * vocal, type, genre flags, voice, artist, title, movie, lang. The alternatives file holds one set
 * of spellings a line (tab-separated) that a search treats as one word. Both are read whole into
 * memory; searches compare case-folded wide strings and walk the rows pre-sorted by artist, title.
 */
#include <jni.h>
#include <locale.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <wchar.h>
#include <wctype.h>

#define ALL_GENRES_FLAG 4095
#define MAX_VARIANTS 64

typedef struct {
    int number, tone, temp, release, vocal, type, genre, voice;
    const char *artist, *title, *movie, *lang;   /* point into mText */
    wchar_t *artistF, *titleF;                    /* case-folded, for search and sort */
    int blacklisted;
} Song;

typedef struct {
    wchar_t **spellings;
    int count;
} AltSet;

static char *mText;         /* the database file, fields cut in place */
static Song *mSongs;
static int mCount;
static int *mOrder;         /* row indexes sorted by artist, then title */
static int *mByNumber;      /* row index by song number, -1 where none */
static int mMaxNumber = -1;

static char *mAltText;
static AltSet *mAlts;
static int mAltCount;
static size_t mAltMaxLen;

static locale_t mLocale;

/* Folds case so that upper- and lower-case spellings (any script) compare equal. */
static wchar_t fold(wchar_t c)
{
    if (!mLocale) {
        mLocale = newlocale(LC_CTYPE_MASK, "C.UTF-8", (locale_t)0);
        if (!mLocale)
            mLocale = newlocale(LC_CTYPE_MASK, "en_US.UTF-8", (locale_t)0);
        if (!mLocale)
            return (c < 128) ? (wchar_t)towlower(c) : c;
    }
    return (wchar_t)towlower_l(towupper_l(c, mLocale), mLocale);
}

/* Decodes UTF-8 (len bytes, or up to NUL when len < 0) into a new folded wide string. */
static wchar_t *foldUtf8(const char *s, int len)
{
    const unsigned char *p = (const unsigned char *)s;
    const unsigned char *end = p + (len < 0 ? strlen(s) : (size_t)len);
    wchar_t *out = malloc((end - p + 1) * sizeof(wchar_t));
    int n = 0;
    while (p < end) {
        unsigned c = *p++;
        int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
        if (more)
            c &= 0x3F >> more;
        while (more-- > 0 && p < end && (*p & 0xC0) == 0x80)
            c = (c << 6) | (*p++ & 0x3F);
        out[n++] = fold((wchar_t)c);
    }
    out[n] = 0;
    return out;
}

static char *readFile(const char *path)
{
    FILE *f = fopen(path, "rb");
    if (!f)
        return NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *buf = malloc(size + 1);
    size_t got = fread(buf, 1, size, f);
    buf[got] = 0;
    fclose(f);
    return buf;
}

/* Cuts line into tab-separated fields in place; returns how many (at most max). */
static int splitTabs(char *line, char **fields, int max)
{
    int n = 0;
    fields[n++] = line;
    for (char *p = line; *p && n < max; p++) {
        if (*p == '\t') {
            *p = 0;
            fields[n++] = p + 1;
        }
    }
    return n;
}

/* Calls handle(fields, count) for every non-empty line of text, cut in place. */
static void eachLine(char *text, int maxFields, void (*handle)(char **, int))
{
    char *fields[16];
    char *line = text;
    if (strncmp(line, "\xEF\xBB\xBF", 3) == 0)
        line += 3;
    while (*line) {
        char *end = strchr(line, '\n');
        char *next = end ? end + 1 : line + strlen(line);
        if (end)
            *end = 0;
        size_t len = strlen(line);
        if (len > 0 && line[len - 1] == '\r')
            line[--len] = 0;
        if (len > 0)
            handle(fields, splitTabs(line, fields, maxFields));
        line = next;
    }
}

static void addSong(char **f, int n)
{
    if (n < 10)
        return;
    Song *s = &mSongs[mCount++];
    memset(s, 0, sizeof(*s));
    s->number = atoi(f[0]);
    s->tone = atoi(f[1]);
    s->temp = atoi(f[2]);
    s->release = atoi(f[3]);
    s->vocal = atoi(f[4]);
    s->type = atoi(f[5]);
    s->genre = atoi(f[6]);
    s->voice = atoi(f[7]);
    s->artist = f[8];
    s->title = f[9];
    s->movie = n > 10 ? f[10] : "";
    s->lang = n > 11 ? f[11] : "";
    s->artistF = foldUtf8(s->artist, -1);
    s->titleF = foldUtf8(s->title, -1);
    if (s->number > mMaxNumber)
        mMaxNumber = s->number;
}

static void addAltSet(char **f, int n)
{
    AltSet *set = &mAlts[mAltCount++];
    set->spellings = malloc(n * sizeof(wchar_t *));
    set->count = 0;
    for (int i = 0; i < n; i++) {
        if (!*f[i])
            continue;
        wchar_t *w = foldUtf8(f[i], -1);
        if (wcslen(w) > mAltMaxLen)
            mAltMaxLen = wcslen(w);
        set->spellings[set->count++] = w;
    }
}

static int countLines(const char *text)
{
    int n = 1;
    for (; *text; text++)
        n += *text == '\n';
    return n;
}

static int compareRows(const void *a, const void *b)
{
    const Song *x = &mSongs[*(const int *)a], *y = &mSongs[*(const int *)b];
    int c = wcscmp(x->artistF, y->artistF);
    if (!c)
        c = wcscmp(x->titleF, y->titleF);
    if (!c)
        c = (x->number > y->number) - (x->number < y->number);
    return c;
}

static void freeDB(void)
{
    for (int i = 0; i < mCount; i++) {
        free(mSongs[i].artistF);
        free(mSongs[i].titleF);
    }
    for (int i = 0; i < mAltCount; i++) {
        for (int j = 0; j < mAlts[i].count; j++)
            free(mAlts[i].spellings[j]);
        free(mAlts[i].spellings);
    }
    free(mSongs);
    free(mOrder);
    free(mByNumber);
    free(mText);
    free(mAlts);
    free(mAltText);
    mSongs = NULL;
    mOrder = mByNumber = NULL;
    mText = mAltText = NULL;
    mAlts = NULL;
    mCount = mAltCount = 0;
    mMaxNumber = -1;
    mAltMaxLen = 0;
}

static void openFiles(const char *dbPath, const char *altPath)
{
    freeDB();
    mText = readFile(dbPath);
    if (!mText)
        return;
    mSongs = malloc(countLines(mText) * sizeof(Song));
    eachLine(mText, 12, addSong);

    mOrder = malloc((mCount + 1) * sizeof(int));
    for (int i = 0; i < mCount; i++)
        mOrder[i] = i;
    qsort(mOrder, mCount, sizeof(int), compareRows);

    mByNumber = malloc((mMaxNumber + 2) * sizeof(int));
    for (int i = 0; i <= mMaxNumber; i++)
        mByNumber[i] = -1;
    for (int i = 0; i < mCount; i++)
        if (mSongs[i].number >= 0)
            mByNumber[mSongs[i].number] = i;

    mAltText = altPath ? readFile(altPath) : NULL;
    if (mAltText) {
        mAlts = malloc(countLines(mAltText) * sizeof(AltSet));
        eachLine(mAltText, 16, addAltSet);
    }
}

static const AltSet *findAltSet(const wchar_t *word, size_t len)
{
    for (int i = 0; i < mAltCount; i++)
        for (int j = 0; j < mAlts[i].count; j++)
            if (wcslen(mAlts[i].spellings[j]) == len && !wmemcmp(mAlts[i].spellings[j], word, len))
                return &mAlts[i];
    return NULL;
}

/*
 * Appends to out every spelling of q with its words' alternatives applied; buf[0..blen) holds
 * what has been built before q.
 */
static void addVariants(const wchar_t *q, wchar_t *buf, size_t blen, wchar_t **out, int *n)
{
    while (*q == L' ')
        buf[blen++] = *q++;
    if (!*q) {
        if (*n < MAX_VARIANTS) {
            buf[blen] = 0;
            out[(*n)++] = wcsdup(buf);
        }
        return;
    }
    size_t len = wcscspn(q, L" ");
    const AltSet *set = findAltSet(q, len);
    if (!set) {
        wmemcpy(buf + blen, q, len);
        addVariants(q + len, buf, blen + len, out, n);
        return;
    }
    for (int i = 0; i < set->count && *n < MAX_VARIANTS; i++) {
        size_t l = wcslen(set->spellings[i]);
        wmemcpy(buf + blen, set->spellings[i], l);
        addVariants(q + len, buf, blen + l, out, n);
    }
}

/* The row of the song with this number, or -1. */
static int rowOf(int number)
{
    return number >= 0 && number <= mMaxNumber ? mByNumber[number] : -1;
}

static int genreMatches(const Song *s, int mask)
{
    return mask == ALL_GENRES_FLAG || (s->genre & mask) != 0;
}

/* Song numbers of the rows in sorted order that pass the mask and match (query or date). */
static jintArray search(JNIEnv *env, const char *query, int date, int mask)
{
    wchar_t *variants[MAX_VARIANTS];
    int nVariants = 0;
    if (query && *query) {
        wchar_t *q = foldUtf8(query, -1);
        wchar_t *buf = malloc((wcslen(q) * (mAltMaxLen + 1) + 1) * sizeof(wchar_t));
        addVariants(q, buf, 0, variants, &nVariants);
        free(buf);
        free(q);
    }
    jint *found = malloc((mCount + 1) * sizeof(jint));
    int n = 0;
    char numberText[16];
    for (int i = 0; i < mCount; i++) {
        const Song *s = &mSongs[mOrder[i]];
        if (s->blacklisted || !genreMatches(s, mask))
            continue;
        int match;
        if (!query) {
            match = s->release == date;
        } else if (!*query) {
            match = 1;
        } else {
            snprintf(numberText, sizeof(numberText), "%d", s->number);
            match = strcmp(query, numberText) == 0;
            for (int v = 0; v < nVariants && !match; v++)
                match = wcsstr(s->titleF, variants[v]) || wcsstr(s->artistF, variants[v]);
        }
        if (match)
            found[n++] = s->number;
    }
    for (int v = 0; v < nVariants; v++)
        free(variants[v]);
    jintArray result = (*env)->NewIntArray(env, n);
    if (result)
        (*env)->SetIntArrayRegion(env, result, 0, n, found);
    free(found);
    return result;
}

/* ---- DBService ---- */

JNIEXPORT void JNICALL Java_com_jalnerex_libcommon_db_DBService_openDB(JNIEnv *env, jobject self,
        jstring dbPath, jstring cachePath, jstring altPath)
{
    const char *db = (*env)->GetStringUTFChars(env, dbPath, NULL);
    const char *alt = altPath ? (*env)->GetStringUTFChars(env, altPath, NULL) : NULL;
    openFiles(db, alt);
    (*env)->ReleaseStringUTFChars(env, dbPath, db);
    if (alt)
        (*env)->ReleaseStringUTFChars(env, altPath, alt);
}

JNIEXPORT void JNICALL Java_com_jalnerex_libcommon_db_DBService_closeDB(JNIEnv *env, jobject self)
{
    freeDB();
}

JNIEXPORT jint JNICALL Java_com_jalnerex_libcommon_db_DBService_songsCount(JNIEnv *env, jobject self)
{
    return mCount;
}

JNIEXPORT jobjectArray JNICALL Java_com_jalnerex_libcommon_db_DBService_allSongs(JNIEnv *env,
        jobject self)
{
    jclass baseClass = (*env)->FindClass(env, "com/jalnerex/libcommon/db/SongInfo");
    jclass extClass = (*env)->FindClass(env, "com/jalnerex/libcommon/db/SongInfoExt");
    if (!baseClass || !extClass)
        return NULL;
    jmethodID init = (*env)->GetMethodID(env, extClass, "<init>", "(IIIIIIIII)V");
    if (!init)
        return NULL;
    jobjectArray result = (*env)->NewObjectArray(env, mMaxNumber + 1, baseClass, NULL);
    if (!result)
        return NULL;
    for (int number = 0; number <= mMaxNumber; number++) {
        int i = mByNumber[number];
        if (i < 0)
            continue;
        const Song *s = &mSongs[i];
        jobject song = (*env)->NewObject(env, extClass, init, s->number, i, s->tone, s->temp,
                s->release, s->vocal, s->type, s->genre, s->voice);
        if (!song)
            return NULL;
        (*env)->SetObjectArrayElement(env, result, number, song);
        (*env)->DeleteLocalRef(env, song);
    }
    return result;
}

JNIEXPORT void JNICALL Java_com_jalnerex_libcommon_db_DBService_doSetBlacklist(JNIEnv *env,
        jobject self, jintArray list)
{
    for (int i = 0; i < mCount; i++)
        mSongs[i].blacklisted = 0;
    if (!list)
        return;
    jsize n = (*env)->GetArrayLength(env, list);
    jint *numbers = (*env)->GetIntArrayElements(env, list, NULL);
    for (int k = 0; k < n; k++)
        if (rowOf(numbers[k]) >= 0)
            mSongs[rowOf(numbers[k])].blacklisted = 1;
    (*env)->ReleaseIntArrayElements(env, list, numbers, JNI_ABORT);
}

JNIEXPORT jintArray JNICALL Java_com_jalnerex_libcommon_db_DBService_nativeSearchText(JNIEnv *env,
        jobject self, jstring query, jint type)
{
    const char *q = (*env)->GetStringUTFChars(env, query, NULL);
    jintArray result = search(env, q, 0, type);
    (*env)->ReleaseStringUTFChars(env, query, q);
    return result;
}

JNIEXPORT jintArray JNICALL Java_com_jalnerex_libcommon_db_DBService_nativeSearchDate(JNIEnv *env,
        jobject self, jint date, jint mask)
{
    return search(env, NULL, date, mask);
}

JNIEXPORT jstring JNICALL Java_com_jalnerex_libcommon_db_DBService_nativeArtist(JNIEnv *env,
        jobject self, jint number)
{
    int row = rowOf(number);
    return (*env)->NewStringUTF(env, row < 0 ? "" : mSongs[row].artist);
}

/* ---- SongInfoExt: text fields by row index ---- */

static jstring field(JNIEnv *env, jint index, int which)
{
    if (index < 0 || index >= mCount)
        return (*env)->NewStringUTF(env, "");
    const Song *s = &mSongs[index];
    const char *text = which == 0 ? s->artist : which == 1 ? s->title : which == 2 ? s->movie : s->lang;
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_com_jalnerex_libcommon_db_SongInfoExt_doGetArtist(JNIEnv *env,
        jobject self, jint index)
{
    return field(env, index, 0);
}

JNIEXPORT jstring JNICALL Java_com_jalnerex_libcommon_db_SongInfoExt_doGetTitle(JNIEnv *env,
        jobject self, jint index)
{
    return field(env, index, 1);
}

JNIEXPORT jstring JNICALL Java_com_jalnerex_libcommon_db_SongInfoExt_doGetMovie(JNIEnv *env,
        jobject self, jint index)
{
    return field(env, index, 2);
}

JNIEXPORT jstring JNICALL Java_com_jalnerex_libcommon_db_SongInfoExt_doGetLang(JNIEnv *env,
        jobject self, jint index)
{
    return field(env, index, 3);
}
