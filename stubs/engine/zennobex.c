/*
 * Stand-in for the native zennobex engine. The real engine runs the Windows game (tomb123.exe and
 * its game folders 1, 2 and 3), translates its modules for this CPU and renders it. This file does
 * none of that: it keeps a tiny game of its own, so the app has real state to talk to.
 *  - Each game has one small level: 4 rooms, a locked door with its keyhole, a switch, 2 pickups and
 *    3 secrets. D-pad, left stick or arrow keys step Lara 256 units along the axes (walls, the shut
 *    door and climbs over 1024 units stop her); walking onto a pickup or secret collects it; A flips
 *    a switch within a sector; the right trigger fires a drawn gun; Tab flips the classic/modern
 *    flag. The level timer runs at 30 ticks a second on a monotonic clock, except while paused.
 *  - Saves go to the save file the app reads, 16 slots per game; "translation" writes the size and
 *    checksum of each module to the cache; pictures are one solid shape in a colour per name.
 * One mutex guards all state, so any entry point may be called from any thread.
 */
#define _POSIX_C_SOURCE 200809L

#include <jni.h>

#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_dev_zennobex_tr123_NativeBridge_##name

/* ---- World and rules ---- */

enum {
    SECTOR = 1024, STEP = 256, DIAGONAL_STEP = 362 /* 256 * sqrt(2) */, MAX_CLIMB = 1024, TICKS_PER_SECOND = 30,
    HEALTH_MAX = 1000, HEALTH_START = 600, SMALL_MEDI = 500, AIR_MAX = 1800, SPRINT_MAX = 120, GUN_READY = 4,
    DEADZONE = 8000, TRIGGER_DOWN = 128,
};
#define NO_FLOOR INT32_MIN

/* XInput buttons and Windows virtual keys */
enum { PAD_UP = 0x0001, PAD_DOWN = 0x0002, PAD_LEFT = 0x0004, PAD_RIGHT = 0x0008, PAD_A = 0x1000 };
enum { VK_TAB = 0x09, VK_LEFT = 0x25, VK_UP = 0x26, VK_RIGHT = 0x27, VK_DOWN = 0x28 };

/* A room: position and size in sectors (its outer ring is walls) and one floor height. */
typedef struct { int cx, cz, xs, zs, floor; } Room;

static const Room ROOMS[] = {
    { 0, 0, 6, 6,    0 },   /* 0: start room, floor sectors x 1..4, z 1..4 */
    { 4, 0, 7, 5, -256 },   /* 1: hall to the east, x 5..9, z 1..3 (a step up) */
    { 7, 3, 3, 6, -512 },   /* 2: corridor north of the hall, x 8, z 4..7 (behind the door) */
    { 0, 4, 5, 5,  512 },   /* 3: lower room north of the start, x 1..3, z 5..7 */
};
#define ROOM_N ((int)(sizeof ROOMS / sizeof ROOMS[0]))
#define MAX_CELLS 64            /* floor sectors of the level, and sectors of the largest room */

enum { KIND_DOOR = 1, KIND_SWITCH = 2, KIND_KEYHOLE = 3, KIND_MEDI_PICKUP = 5, KIND_AMMO_PICKUP = 6 };

/* Level items by sector; their height is the floor there. Item 0 is the door, 2 its keyhole. */
static const struct { int kind, cx, cz; } ITEMS[] = {
    { KIND_DOOR,        8, 4 },  /* 0: door into the corridor, opened with the key */
    { KIND_SWITCH,      5, 3 },  /* 1: switch in the hall, toggled with A */
    { KIND_KEYHOLE,     9, 3 },  /* 2: keyhole beside the door, unlocked with the key */
    { KIND_MEDI_PICKUP, 2, 6 },  /* 3: small medi pack in the lower room */
    { KIND_AMMO_PICKUP, 7, 2 },  /* 4: a clip for the second gun, in the hall */
};
#define ITEM_N ((int)(sizeof ITEMS / sizeof ITEMS[0]))
enum { ITEM_DOOR = 0, ITEM_KEYHOLE = 2 };

static const int SECRETS[][2] = { { 1, 7 }, { 9, 1 }, { 8, 7 } };
#define SECRET_N ((int)(sizeof SECRETS / sizeof SECRETS[0]))

enum { START_CX = 2, START_CZ = 2, START_YAW = 16384 /* facing +x, towards the hall */ };

/* Inventory entries; objectId = game * 100 + index + 1. */
enum { INV_GUN, INV_GUN2, INV_AMMO2, INV_MEDI, INV_BIGMEDI, INV_FLARES, INV_MAP, INV_KEY1, INV_N };
static const char *const INV_NAMES[INV_N] = { "GUN", NULL, NULL, "MEDI", "BIGMEDI", "FLARES", "MAP", "KEY1" };

/* Per game (index 1..3): the second gun, its ammo item, its draw slot and rounds per clip. */
static const char *const GUN2_NAME[4] = { "", "SHOTGUN", "M16", "GRENADE" };
static const char *const AMMO2_NAME[4] = { "", "SG_AMMO", "M16_AMMO", "GRENADE_AMMO" };
static const int GUN2_SLOT[4] = { 0, 4, 5, 7 };
static const int CLIP[4] = { 0, 6, 30, 2 };

static const char *const LEVEL_FILE[4] = { "", "HALLS.PHD", "YARD.TR2", "RUINS.TR2" };
static const char *const LEVEL_NAME[4] = { "", "Stand-in Halls", "Stand-in Yard", "Stand-in Ruins" };
static const uint32_t MAP_COLOUR[4] = { 0, 0xFFC8A060u, 0xFF5E8FC8u, 0xFF6FAE5Au };

/* ---- Save file ---- */

#define GAME_ID "76561197960287930"
#define SAVE_MAGIC "ZNBXSAV1"   /* slot bytes 0..7; then game, level, number, timer at 8..23 */
enum {
    SAVE_HEADER = 8196, SAVE_SLOT = 26624, SLOTS_PER_GAME = 16, GAMES = 3,
    SAVE_SIZE = SAVE_HEADER + GAMES * SLOTS_PER_GAME * SAVE_SLOT,
    SAVE_NAME_AT = 24, SAVE_NAME_LEN = 32, SAVE_BODY_AT = 56, SAVE_READ = 512 /* bytes holding the fields */
};

/* ---- State ---- */

typedef struct {
    int game, inLevel, level;
    int x, y, z, yaw, room;
    int health, air, sprint, gunType, gunStatus;
    int ammo[9];                /* rounds per gun slot 1..8, -1 = unlimited */
    int qty[INV_N];
    int itemState[ITEM_N], itemTaken[ITEM_N];
    int ammoUsed, hits, distance, kills, secrets, packs, secretFlags;
    int timer;                  /* ticks banked while the clock was stopped */
} Game;

static struct {
    pthread_mutex_t lock;
    int started;
    char dataDir[PATH_MAX];     /* where the save file lives */
    int driverMode, fps, vsync, legal, controllerType, focused, paused, hasSurface, hudHidden;
    int lastSound, soundCount, modern;
    int buttons, triggerDown, keysHeld;    /* input held at the last call */
    int running;                /* whether the level clock is running */
    int64_t since;              /* monotonic time the clock last started, in ns */
    Game g;
    char **models;              /* model handle h names models[h - 1] */
    int modelCount, modelCap;
} E = { .lock = PTHREAD_MUTEX_INITIALIZER, .modern = 1, .focused = 1 };

static void lock(void) { pthread_mutex_lock(&E.lock); }
static void unlock(void) { pthread_mutex_unlock(&E.lock); }

/* ---- Small helpers ---- */

static int sector(int v) { return v >= 0 ? v / SECTOR : -((SECTOR - 1 - v) / SECTOR); }
static int centre(int cell) { return cell * SECTOR + SECTOR / 2; }
static int game_ok(int game) { return game >= 1 && game <= GAMES; }
static float absf(float v) { return v < 0 ? -v : v; }
static int round_int(float v) { return (int)(v < 0 ? v - 0.5f : v + 0.5f); }

#define FNV_START 0xcbf29ce484222325ull
static uint64_t fnv1a(uint64_t h, const void *data, size_t n)
{
    const unsigned char *p = data;
    for (size_t i = 0; i < n; i++) h = (h ^ p[i]) * 0x100000001b3ull;
    return h;
}

/* An opaque colour from a name, never too dark: 0xAARRGGBB. */
static uint32_t colour_of(const char *name)
{
    uint64_t h = fnv1a(FNV_START, name, strlen(name));
    return 0xFF000000u | (uint32_t)(64 + h % 192) << 16 | (uint32_t)(64 + (h >> 8) % 192) << 8
        | (uint32_t)(64 + (h >> 16) % 192);
}

static void get_string(JNIEnv *env, jstring s, char *out, size_t n)
{
    const char *c = s != NULL ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    out[0] = 0;
    if (c == NULL) return;
    snprintf(out, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static jintArray int_array(JNIEnv *env, const int *v, int n)
{
    jintArray a = (*env)->NewIntArray(env, n);
    if (a != NULL && n > 0) (*env)->SetIntArrayRegion(env, a, 0, n, (const jint *)v);
    return a;
}

#define ROW 160
static jobjectArray string_array(JNIEnv *env, char (*rows)[ROW], int n)
{
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jobjectArray a = cls != NULL ? (*env)->NewObjectArray(env, n, cls, NULL) : NULL;
    for (int i = 0; a != NULL && i < n; i++) {
        jstring s = (*env)->NewStringUTF(env, rows[i]);
        if (s == NULL) return NULL;
        (*env)->SetObjectArrayElement(env, a, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return a;
}

/* Creates a directory and its parents; 0 on success. */
static int make_dirs(const char *path)
{
    char p[PATH_MAX];
    struct stat st;
    if (snprintf(p, sizeof p, "%s", path) >= (int)sizeof p || p[0] == 0) return -1;
    for (char *s = p + 1; *s; s++) {
        if (*s != '/') continue;
        *s = 0;
        if (mkdir(p, 0755) != 0 && errno != EEXIST) return -1;
        *s = '/';
    }
    if (mkdir(p, 0755) != 0 && errno != EEXIST) return -1;
    return stat(p, &st) == 0 && S_ISDIR(st.st_mode) ? 0 : -1;
}

/* ---- Level clock ---- */

static int64_t now_ns(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (int64_t)t.tv_sec * 1000000000 + t.tv_nsec;
}

static int timer_ticks(void)
{
    if (!E.running) return E.g.timer;
    return E.g.timer + (int)((now_ns() - E.since) * TICKS_PER_SECOND / 1000000000);
}

/* Banks the running time, then runs the clock only while started, in a level and not paused. */
static void clock_sync(void)
{
    E.g.timer = timer_ticks();
    E.running = E.started && E.g.inLevel && !E.paused;
    E.since = now_ns();
}

/* ---- Level ---- */

/* Floor height at a sector, or NO_FLOOR; the room holding it goes to *room when given. */
static int floor_at(int cx, int cz, int *room)
{
    for (int r = 0; r < ROOM_N; r++) {
        const Room *m = &ROOMS[r];
        if (cx > m->cx && cx < m->cx + m->xs - 1 && cz > m->cz && cz < m->cz + m->zs - 1) {
            if (room != NULL) *room = r;
            return m->floor;
        }
    }
    return NO_FLOOR;
}

static void level_begin(int game)
{
    int room = 0, y = floor_at(START_CX, START_CZ, &room);
    E.g = (Game){ .game = game, .inLevel = 1, .level = 1, .x = centre(START_CX), .y = y, .z = centre(START_CZ),
                  .yaw = START_YAW, .room = room, .health = HEALTH_START, .air = AIR_MAX, .sprint = SPRINT_MAX,
                  .gunType = 1, .ammo = { [1] = -1 }, .qty = { 1, 1, 2, 1, 1, game >= 2 ? 4 : 0, 1, 1 } };
    E.g.ammo[GUN2_SLOT[game]] = CLIP[game];
}

static int in_level(void) { return E.started && E.g.inLevel; }
static int can_move(void) { return in_level() && !E.paused && E.g.health > 0; }

/* The inventory entry an objectId names for the current game, or -1 when not carried. */
static int inv_index(int objectId)
{
    int i = objectId - E.g.game * 100 - 1;
    return in_level() && i >= 0 && i < INV_N && E.g.qty[i] > 0 ? i : -1;
}

/* Collects pickups and secrets in Lara's sector. */
static void collect(void)
{
    Game *g = &E.g;
    int cx = sector(g->x), cz = sector(g->z);
    for (int i = 0; i < ITEM_N; i++) {
        int kind = ITEMS[i].kind;
        if (g->itemTaken[i] || ITEMS[i].cx != cx || ITEMS[i].cz != cz) continue;
        if (kind != KIND_MEDI_PICKUP && kind != KIND_AMMO_PICKUP) continue;
        g->itemTaken[i] = 1;
        g->qty[kind == KIND_MEDI_PICKUP ? INV_MEDI : INV_AMMO2]++;
    }
    for (int s = 0; s < SECRET_N; s++) {
        if ((g->secretFlags >> s & 1) || SECRETS[s][0] != cx || SECRETS[s][1] != cz) continue;
        g->secretFlags |= 1 << s;
        g->secrets++;
    }
}

static int try_move(int nx, int nz)
{
    int room = 0, cx = sector(nx), cz = sector(nz), h = floor_at(cx, cz, &room);
    int shut = !E.g.itemState[ITEM_DOOR] && cx == ITEMS[ITEM_DOOR].cx && cz == ITEMS[ITEM_DOOR].cz;
    if (h == NO_FLOOR || shut || abs(h - E.g.y) > MAX_CLIMB) return 0;
    E.g.x = nx;
    E.g.z = nz;
    E.g.y = h;
    E.g.room = room;
    return 1;
}

/* One step along the axes: dx, dz in -1..1, +z is north (up on the map); turns Lara that way. */
static void lara_step(int dx, int dz)
{
    static const int HEADING[9] = { 40960, 49152, 57344, 32768, 0, 0, 24576, 16384, 8192 };
    if (!can_move() || (dx == 0 && dz == 0)) return;
    E.g.yaw = HEADING[(dx + 1) * 3 + dz + 1];
    int mx = dx != 0 && try_move(E.g.x + dx * STEP, E.g.z);
    int mz = dz != 0 && try_move(E.g.x, E.g.z + dz * STEP);
    E.g.distance += mx && mz ? DIAGONAL_STEP : mx || mz ? STEP : 0;
    collect();
}

/* A toggles every switch within one sector of Lara. */
static void lara_action(void)
{
    for (int i = 0; can_move() && i < ITEM_N; i++)
        if (ITEMS[i].kind == KIND_SWITCH && abs(ITEMS[i].cx - sector(E.g.x)) <= 1
            && abs(ITEMS[i].cz - sector(E.g.z)) <= 1)
            E.g.itemState[i] = !E.g.itemState[i];
}

/* One shot from the drawn gun; an empty second gun reloads from a clip first. */
static void lara_fire(void)
{
    Game *g = &E.g;
    if (!can_move() || g->gunStatus != GUN_READY || g->gunType < 1 || g->gunType > 8) return;
    int *rounds = &g->ammo[g->gunType];
    if (*rounds == 0 && g->gunType == GUN2_SLOT[g->game] && g->qty[INV_AMMO2] > 0) {
        g->qty[INV_AMMO2]--;
        *rounds = CLIP[g->game];
    }
    if (*rounds == 0) return;
    if (*rounds > 0) (*rounds)--;
    g->ammoUsed++;
}

/* Guns are drawn; medi packs heal unless health is full or gone; flares burn one. */
static void use_item(int objectId)
{
    Game *g = &E.g;
    int i = inv_index(objectId);
    if (i == INV_GUN || i == INV_GUN2) {
        g->gunType = i == INV_GUN ? 1 : GUN2_SLOT[g->game];
        g->gunStatus = GUN_READY;
    } else if ((i == INV_MEDI || i == INV_BIGMEDI) && g->health > 0 && g->health < HEALTH_MAX) {
        g->health = i == INV_MEDI && g->health + SMALL_MEDI < HEALTH_MAX ? g->health + SMALL_MEDI : HEALTH_MAX;
        g->packs += i == INV_MEDI ? 1 : 2;
        g->qty[i]--;
    } else if (i == INV_FLARES) {
        g->qty[i]--;
    }
}

/* The key opens the door (and its keyhole) while the door is shut; other items are used. */
static void choose_item(int objectId)
{
    if (inv_index(objectId) != INV_KEY1) {
        use_item(objectId);
    } else if (!E.g.itemState[ITEM_DOOR]) {
        E.g.qty[INV_KEY1]--;
        E.g.itemState[ITEM_DOOR] = E.g.itemState[ITEM_KEYHOLE] = 1;
    }
}

/* ---- Save slots ---- */

static void save_path(char *out, size_t n, int dirOnly)
{
    snprintf(out, n, "%s/AppData/Roaming/TRX/%s%s", E.dataDir, GAME_ID, dirOnly ? "" : "/savegame.dat");
}

static long slot_offset(int game, int slot)
{
    return SAVE_HEADER + (long)((game - 1) * SLOTS_PER_GAME + slot) * SAVE_SLOT;
}

static void put32(uint8_t *p, int v) { for (int i = 0; i < 4; i++) p[i] = (uint8_t)((uint32_t)v >> 8 * i); }
static int get32(const uint8_t *p) { return (int)(p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24); }

static void field(uint8_t *p, int *v, int writing)
{
    if (writing) put32(p, *v);
    else *v = get32(p);
}

/* Writes a game into a slot image or reads it back; both directions walk the same fields. */
static void slot_fields(uint8_t *b, Game *g, int writing)
{
    int *head[] = { &g->game, &g->level, &g->timer }, headAt[] = { 8, 12, 20 };   /* number at 16 */
    int *body[] = { &g->x, &g->y, &g->z, &g->yaw, &g->room, &g->health, &g->air, &g->sprint, &g->gunType,
                    &g->gunStatus, &g->ammoUsed, &g->hits, &g->distance, &g->kills, &g->secrets, &g->packs,
                    &g->secretFlags };
    int *arrays[] = { g->ammo, g->qty, g->itemState, g->itemTaken }, sizes[] = { 9, INV_N, ITEM_N, ITEM_N };
    int at = SAVE_BODY_AT;
    for (int i = 0; i < 3; i++) field(b + headAt[i], head[i], writing);
    for (size_t i = 0; i < sizeof body / sizeof body[0]; i++, at += 4) field(b + at, body[i], writing);
    for (int a = 0; a < 4; a++)
        for (int i = 0; i < sizes[a]; i++, at += 4) field(b + at, &arrays[a][i], writing);
}

/* Reads the start of a slot; returns 1 when the slot is used (any of its first 64 bytes set). */
static int slot_read(FILE *f, int game, int slot, uint8_t *b)
{
    memset(b, 0, SAVE_READ);
    if (f == NULL || fseek(f, slot_offset(game, slot), SEEK_SET) != 0) return 0;
    if (fread(b, 1, SAVE_READ, f) < 64) memset(b, 0, SAVE_READ);
    for (int i = 0; i < 64; i++)
        if (b[i] != 0) return 1;
    return 0;
}

/* Whether a slot holds a save of this stand-in for the given game. */
static int slot_ours(const uint8_t *b, int game)
{
    return memcmp(b, SAVE_MAGIC, 8) == 0 && get32(b + 8) == game;
}

/* Saves the level into a slot of the current game, numbered after the game's highest save. */
static void quick_save(int slot)
{
    char dir[PATH_MAX + 64], path[PATH_MAX + 80];
    uint8_t b[SAVE_READ], *image;
    int game = E.g.game, number = 0;
    if (!in_level() || slot < 0 || slot >= SLOTS_PER_GAME || E.dataDir[0] == 0) return;
    save_path(dir, sizeof dir, 1);
    save_path(path, sizeof path, 0);
    FILE *f = make_dirs(dir) == 0 ? fopen(path, "r+b") : NULL;
    if (f == NULL && errno == ENOENT) f = fopen(path, "w+b");
    if (f == NULL) return;
    for (int s = 0; s < SLOTS_PER_GAME; s++)
        if (slot_read(f, game, s, b) && slot_ours(b, game) && get32(b + 16) > number) number = get32(b + 16);
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    if (size == 0) fwrite("ZNBX", 1, 4, f);     /* a mark in the otherwise zero header */
    fflush(f);
    if ((size >= SAVE_SIZE || ftruncate(fileno(f), SAVE_SIZE) == 0) && (image = calloc(1, SAVE_SLOT)) != NULL) {
        Game g = E.g;
        g.timer = timer_ticks();
        memcpy(image, SAVE_MAGIC, 8);
        slot_fields(image, &g, 1);
        put32(image + 16, number + 1);
        snprintf((char *)image + SAVE_NAME_AT, SAVE_NAME_LEN, "%s", LEVEL_NAME[game]);
        if (fseek(f, slot_offset(game, slot), SEEK_SET) == 0) fwrite(image, 1, SAVE_SLOT, f);
        free(image);
    }
    fclose(f);
}

/* Puts the current game into the level saved in a slot; an empty or foreign slot changes nothing. */
static void load_slot(int slot)
{
    char path[PATH_MAX + 80];
    uint8_t b[SAVE_READ];
    Game g = { 0 };
    int game = E.g.game;
    if (!E.started || !game_ok(game) || slot < 0 || slot >= SLOTS_PER_GAME) return;
    save_path(path, sizeof path, 0);
    FILE *f = fopen(path, "rb");
    int ok = slot_read(f, game, slot, b) && slot_ours(b, game);
    if (f != NULL) fclose(f);
    if (!ok) return;
    slot_fields(b, &g, 0);
    g.inLevel = 1;
    E.g = g;
    E.running = 0;
    clock_sync();
}

/* ---- Pretranslation ---- */

typedef struct { char **v; int n, cap; } Names;

static void add_name(Names *l, const char *s)
{
    if (l->n == l->cap) {
        int cap = l->cap ? l->cap * 2 : 16;
        char **v = realloc(l->v, cap * sizeof *v);
        if (v == NULL) return;
        l->v = v;
        l->cap = cap;
    }
    if ((l->v[l->n] = strdup(s)) != NULL) l->n++;
}

/* Adds the *.exe and *.dll files of root/sub (sub "" = the top level) as paths relative to root. */
static void list_modules(const char *root, const char *sub, Names *out)
{
    char dir[PATH_MAX + 8], rel[PATH_MAX], full[2 * PATH_MAX];
    struct stat st;
    snprintf(dir, sizeof dir, "%s/%s", root, sub);
    DIR *d = opendir(dir);
    for (struct dirent *e; d != NULL && (e = readdir(d)) != NULL;) {
        const char *dot = strrchr(e->d_name, '.');
        if (dot == NULL || (strcasecmp(dot, ".exe") != 0 && strcasecmp(dot, ".dll") != 0)) continue;
        snprintf(rel, sizeof rel, "%s%s%s", sub, sub[0] ? "/" : "", e->d_name);
        snprintf(full, sizeof full, "%s/%s", root, rel);
        if (stat(full, &st) == 0 && S_ISREG(st.st_mode)) add_name(out, rel);
    }
    if (d != NULL) closedir(d);
}

static int by_name(const void *a, const void *b)
{
    return strcmp(*(char *const *)a, *(char *const *)b);
}

/* Writes <cache>/<rel with '/' as '_'>.xlt: a header with the module's size and checksum.
 * Returns NULL on success, else err filled with the reason. */
static const char *translate(const char *root, const char *cache, const char *rel, char *err, size_t n)
{
    char src[2 * PATH_MAX], dst[2 * PATH_MAX + 8], flat[PATH_MAX];
    unsigned char buf[16384];
    uint64_t hash = FNV_START;
    long long size = 0;
    size_t got;
    snprintf(flat, sizeof flat, "%s", rel);
    for (char *s = flat; *s; s++)
        if (*s == '/') *s = '_';
    snprintf(src, sizeof src, "%s/%s", root, rel);
    snprintf(dst, sizeof dst, "%s/%s.xlt", cache, flat);
    FILE *in = fopen(src, "rb");
    if (in == NULL) {
        snprintf(err, n, "Cannot read %s: %s", rel, strerror(errno));
        return err;
    }
    while ((got = fread(buf, 1, sizeof buf, in)) > 0) {
        hash = fnv1a(hash, buf, got);
        size += (long long)got;
    }
    fclose(in);
    FILE *out = fopen(dst, "wb");
    if (out != NULL) {
        fprintf(out, "ZXLT 1\nmodule %s\nsize %lld\nfnv1a64 %016llx\n", rel, size, (unsigned long long)hash);
        if (fclose(out) == 0) return NULL;
    }
    snprintf(err, n, "Cannot write %s: %s", dst, strerror(errno));
    return err;
}

/* ---- Pictures ---- */

/* A floor sector as a shape centred at (mx, my) with half sizes (ax, ay), before the origin. */
typedef struct { float mx, my, ax, ay; } Shape;

/* The level's floor sectors as one solid shape, header first as MapState reads it: squares of
 * 16 px per sector on the flat view (+z up), diamonds of tile 10 px on the iso view, with
 * heights taken relative to y at 0.8 * tile / 1024 px per unit. */
static jintArray level_image(JNIEnv *env, int game, int y, int iso)
{
    const float tile = iso ? 10.0f : 16.0f, pad = iso ? 2 : 0;
    const float hs = iso ? round_int(0.8e6f * tile / SECTOR) / 1e6f : 0;    /* exactly as the header says */
    Shape cells[MAX_CELLS];
    float minX = 1e30f, maxX = -1e30f, minY = 1e30f, maxY = -1e30f;
    int n = 0;
    for (int r = 0; r < ROOM_N; r++)
        for (int cx = ROOMS[r].cx + 1; cx < ROOMS[r].cx + ROOMS[r].xs - 1; cx++)
            for (int cz = ROOMS[r].cz + 1; cz < ROOMS[r].cz + ROOMS[r].zs - 1 && n < MAX_CELLS; cz++) {
                Shape s = iso ? (Shape){ (float)(cx - cz) * tile, (cx + cz + 1) * tile / 2 + (ROOMS[r].floor - y) * hs,
                                         tile, tile / 2 }
                              : (Shape){ (cx + 0.5f) * tile, -(cz + 0.5f) * tile, tile / 2, tile / 2 };
                cells[n++] = s;
                if (s.mx - s.ax < minX) minX = s.mx - s.ax;
                if (s.mx + s.ax > maxX) maxX = s.mx + s.ax;
                if (s.my - s.ay < minY) minY = s.my - s.ay;
                if (s.my + s.ay > maxY) maxY = s.my + s.ay;
            }
    float ox = pad - minX, oy = pad - minY;
    int w = (int)(maxX - minX + 2 * pad + 0.5f), h = (int)(maxY - minY + 2 * pad + 0.5f);
    int *v = calloc((size_t)w * h + 6, sizeof *v);
    if (v == NULL) return NULL;
    int head[6] = { w, h, round_int(ox * 100), round_int(oy * 100), round_int(tile * 1000), round_int(hs * 1e6f) };
    memcpy(v, head, sizeof head);
    for (int i = 0; i < n; i++) {
        float mx = cells[i].mx + ox, my = cells[i].my + oy, ax = cells[i].ax, ay = cells[i].ay;
        for (int r = (int)(my - ay); r <= (int)(my + ay) && r < h; r++)
            for (int c = (int)(mx - ax); c <= (int)(mx + ax) && c < w; c++) {
                float dx = absf(c + 0.5f - mx) / ax, dy = absf(r + 0.5f - my) / ay;
                if (r >= 0 && c >= 0 && (iso ? dx + dy <= 1 : dx <= 1 && dy <= 1)) v[6 + r * w + c] = (int)MAP_COLOUR[game];
            }
    }
    jintArray a = int_array(env, v, w * h + 6);
    free(v);
    return a;
}

/* A model handle for a name, the same handle for the same name; -1 for no name or no memory. */
static int load_model(const char *key)
{
    int h = -1;
    lock();
    for (int i = 0; i < E.modelCount && h < 0; i++)
        if (strcmp(E.models[i], key) == 0) h = i + 1;
    if (h < 0 && key[0] != 0 && E.modelCount == E.modelCap) {
        char **m = realloc(E.models, (E.modelCap + 32) * sizeof *m);
        if (m != NULL) {
            E.models = m;
            E.modelCap += 32;
        }
    }
    if (h < 0 && key[0] != 0 && E.modelCount < E.modelCap && (E.models[E.modelCount] = strdup(key)) != NULL)
        h = ++E.modelCount;
    unlock();
    return h;
}

/* The bytes of a direct buffer that holds w x h RGBA pixels, or NULL when it is too small. */
static uint8_t *rgba_buffer(JNIEnv *env, jobject buffer, int w, int h)
{
    uint8_t *p = buffer != NULL ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    return p != NULL && w > 0 && h > 0 && (*env)->GetDirectBufferCapacity(env, buffer) >= (jlong)w * h * 4 ? p : NULL;
}

static void put_rgba(uint8_t *p, uint32_t argb, int on)
{
    p[0] = on ? (uint8_t)(argb >> 16) : 0;
    p[1] = on ? (uint8_t)(argb >> 8) : 0;
    p[2] = on ? (uint8_t)argb : 0;
    p[3] = on ? 0xff : 0;
}

/* ---- Entry points ---- */

/* Entry points that take one value and run a statement or two under the lock. */
#define LOCKED1(name, type, stmt) \
    JNI(void, name)(JNIEnv *env, jobject thiz, type v) { (void)env, (void)thiz; lock(); stmt; unlock(); }

LOCKED1(useItem, jint, use_item(v))
LOCKED1(chooseItem, jint, choose_item(v))
LOCKED1(quickSave, jint, quick_save(v))
LOCKED1(quickLoad, jint, load_slot(v))
LOCKED1(titleLoad, jint, load_slot(v))
LOCKED1(setSurface, jobject, E.hasSurface = v != NULL)
LOCKED1(setFps, jint, E.fps = v)
LOCKED1(setControllerType, jint, E.controllerType = v)
LOCKED1(setGameHudHidden, jboolean, E.hudHidden = v == JNI_TRUE)
LOCKED1(playSound, jint, E.lastSound = v; E.soundCount++)
LOCKED1(setPaused, jboolean, E.paused = v == JNI_TRUE; clock_sync())
LOCKED1(focus, jboolean, E.focused = v == JNI_TRUE; if (!E.focused) E.buttons = E.triggerDown = E.keysHeld = 0)

JNI(void, holster)(JNIEnv *env, jobject thiz)
{
    (void)env, (void)thiz;
    lock();
    if (in_level()) E.g.gunStatus = 0;
    unlock();
}

JNI(jint, currentGame)(JNIEnv *env, jobject thiz)
{
    (void)env, (void)thiz;
    lock();
    int g = E.g.game;
    unlock();
    return g;
}

JNI(jstring, glInfo)(JNIEnv *env, jobject thiz)
{
    (void)thiz;
    return (*env)->NewStringUTF(env, "zennobex engine stand-in (no GPU)");
}

JNI(void, startGame)(JNIEnv *env, jobject thiz, jstring installDir, jstring dataDir, jstring cacheDir,
                     jint driverMode, jstring args, jint fps)
{
    char line[1024], *save = NULL;
    int game = 0;
    (void)thiz, (void)installDir, (void)cacheDir;     /* nothing to run or translate here */
    get_string(env, args, line, sizeof line);
    lock();
    get_string(env, dataDir, E.dataDir, sizeof E.dataDir);
    E.driverMode = driverMode;
    E.fps = fps;
    E.vsync = E.legal = 1;
    for (char *t = strtok_r(line, " \t", &save); t != NULL; t = strtok_r(NULL, " \t", &save)) {
        if (strcmp(t, "-1") == 0 || strcmp(t, "-2") == 0 || strcmp(t, "-3") == 0) game = t[1] - '0';
        else if (strcmp(t, "-novsync") == 0) E.vsync = 0;
        else if (strcmp(t, "-nolegal") == 0) E.legal = 0;
    }
    E.started = E.modern = 1;
    E.paused = E.running = 0;
    E.buttons = E.triggerDown = E.keysHeld = 0;
    if (game) level_begin(game);
    else E.g = (Game){ .game = 1 };     /* the title of game 1 */
    clock_sync();
    unlock();
}

JNI(void, pad)(JNIEnv *env, jobject thiz, jint buttons, jint lt, jint rt, jint lx, jint ly, jint rx, jint ry)
{
    int dx = !!(buttons & PAD_RIGHT) - !!(buttons & PAD_LEFT), dz = !!(buttons & PAD_UP) - !!(buttons & PAD_DOWN);
    (void)env, (void)thiz, (void)lt, (void)rx, (void)ry;
    if (dx == 0 && dz == 0) {
        dx = (lx > DEADZONE) - (lx < -DEADZONE);
        dz = (ly > DEADZONE) - (ly < -DEADZONE);
    }
    lock();
    lara_step(dx, dz);
    if (buttons & PAD_A & ~E.buttons) lara_action();
    if (rt > TRIGGER_DOWN && !E.triggerDown) lara_fire();
    E.triggerDown = rt > TRIGGER_DOWN;
    E.buttons = buttons;
    unlock();
}

JNI(void, key)(JNIEnv *env, jobject thiz, jint vk, jint scan, jboolean down)
{
    int bit = vk == VK_LEFT ? 1 : vk == VK_UP ? 2 : vk == VK_RIGHT ? 4 : vk == VK_DOWN ? 8 : vk == VK_TAB ? 16 : 0;
    (void)env, (void)thiz, (void)scan;
    lock();
    if (down && bit == 16 && !(E.keysHeld & 16) && E.started) E.modern = !E.modern;
    if (down && bit != 0 && bit != 16) lara_step((vk == VK_RIGHT) - (vk == VK_LEFT), (vk == VK_UP) - (vk == VK_DOWN));
    E.keysHeld = down ? E.keysHeld | bit : E.keysHeld & ~bit;
    unlock();
}

JNI(jintArray, laraStatus)(JNIEnv *env, jobject thiz)
{
    int v[17] = { 0 };
    (void)thiz;
    lock();
    const Game *g = &E.g;
    v[0] = g->game;
    if (in_level()) {
        memcpy(v, (int[7]){ g->game, 1, g->health, g->air, AIR_MAX, g->sprint, g->gunType }, 7 * sizeof *v);
        memcpy(v + 7, g->ammo + 1, 8 * sizeof *v);
        v[15] = g->gunStatus;
    }
    v[16] = E.started ? E.modern : -1;
    unlock();
    return int_array(env, v, 17);
}

JNI(jintArray, levelStats)(JNIEnv *env, jobject thiz)
{
    int v[9] = { 0 };
    (void)thiz;
    lock();
    const Game *g = &E.g;
    if (in_level())
        memcpy(v, (int[9]){ 1, timer_ticks(), g->ammoUsed, g->hits, g->distance, g->kills, g->secrets, g->packs,
                            g->secretFlags }, sizeof v);
    unlock();
    return int_array(env, v, 9);
}

JNI(jintArray, mapState)(JNIEnv *env, jobject thiz)
{
    int v[8] = { 0 };
    (void)thiz;
    lock();
    const Game *g = &E.g;
    if (in_level()) memcpy(v, (int[8]){ 1, g->level, g->x, g->y, g->z, g->yaw, g->room, ROOM_N }, sizeof v);
    unlock();
    return int_array(env, v, 8);
}

JNI(jintArray, room)(JNIEnv *env, jobject thiz, jint r)
{
    int v[5 + MAX_CELLS], n = 0;
    (void)thiz;
    lock();
    if (in_level() && r >= 0 && r < ROOM_N) {
        const Room *m = &ROOMS[r];
        int head[5] = { m->cx * SECTOR, m->floor, m->cz * SECTOR, m->xs, m->zs };
        memcpy(v, head, sizeof head);
        n = 5;
        for (int xi = 0; xi < m->xs; xi++)          /* x-major, the outer ring is walls */
            for (int zi = 0; zi < m->zs; zi++)
                v[n++] = xi > 0 && xi < m->xs - 1 && zi > 0 && zi < m->zs - 1 ? m->floor : NO_FLOOR;
    }
    unlock();
    return int_array(env, v, n);
}

JNI(jintArray, mapItems)(JNIEnv *env, jobject thiz)
{
    int v[7 * ITEM_N], n = 0;
    (void)thiz;
    lock();
    for (int i = 0; in_level() && i < ITEM_N; i++) {
        if (E.g.itemTaken[i]) continue;
        int item[7] = { ITEMS[i].kind, 0, centre(ITEMS[i].cx), floor_at(ITEMS[i].cx, ITEMS[i].cz, NULL),
                        centre(ITEMS[i].cz), E.g.itemState[i], 0 };
        memcpy(v + n, item, sizeof item);
        n += 7;
    }
    unlock();
    return int_array(env, v, n);
}

JNI(jstring, levelFile)(JNIEnv *env, jobject thiz, jint game)
{
    (void)thiz;
    lock();
    const char *f = in_level() && game == E.g.game ? LEVEL_FILE[E.g.game] : "";
    unlock();
    return (*env)->NewStringUTF(env, f);
}

JNI(jintArray, levelSecrets)(JNIEnv *env, jobject thiz, jstring installDir, jint game, jstring levelFile)
{
    char file[256];
    int v[4 * SECRET_N], n = 0;
    (void)thiz, (void)installDir;
    get_string(env, levelFile, file, sizeof file);
    for (int s = 0; game_ok(game) && strcmp(file, LEVEL_FILE[game]) == 0 && s < SECRET_N; s++) {
        int secret[4] = { SECRETS[s][0], SECRETS[s][1], floor_at(SECRETS[s][0], SECRETS[s][1], NULL), s };
        memcpy(v + n, secret, sizeof secret);
        n += 4;
    }
    return int_array(env, v, n);
}

JNI(jobjectArray, inventory)(JNIEnv *env, jobject thiz)
{
    char rows[INV_N][ROW];
    int n = 0;
    (void)thiz;
    lock();
    for (int i = 0, game = E.g.game; in_level() && i < INV_N; i++) {
        const char *name = i == INV_GUN2 ? GUN2_NAME[game] : i == INV_AMMO2 ? AMMO2_NAME[game] : INV_NAMES[i];
        if (E.g.qty[i] > 0)
            snprintf(rows[n++], ROW, "%d|%d|%d|%s_OPTION|%d/ITEM/%s_OPTION.TRM|0|0|0",
                     i == INV_KEY1, game * 100 + i + 1, E.g.qty[i], name, game, name);
    }
    unlock();
    return string_array(env, rows, n);
}

JNI(jobjectArray, saveSlots)(JNIEnv *env, jobject thiz, jint game)
{
    char rows[SLOTS_PER_GAME][ROW], path[PATH_MAX + 80], name[SAVE_NAME_LEN + 1];
    uint8_t b[SAVE_READ];
    (void)thiz;
    if (!game_ok(game)) return string_array(env, rows, 0);
    lock();
    save_path(path, sizeof path, 0);
    FILE *f = E.dataDir[0] ? fopen(path, "rb") : NULL;
    for (int s = 0; s < SLOTS_PER_GAME; s++) {
        int used = slot_read(f, game, s, b), ours = used && slot_ours(b, game);
        memcpy(name, b + SAVE_NAME_AT, SAVE_NAME_LEN);
        name[ours ? SAVE_NAME_LEN : 0] = 0;
        for (char *c = name; *c; c++)
            if (*c == '|' || *c == '\n') *c = ' ';
        snprintf(rows[s], ROW, "%d|%d|%d|%d|%d|%s", s, used, ours ? get32(b + 16) : 0, ours ? get32(b + 12) : 0,
                 ours ? get32(b + 20) : 0, name);
    }
    if (f != NULL) fclose(f);
    unlock();
    return string_array(env, rows, SLOTS_PER_GAME);
}

JNI(jstring, pretranslate)(JNIEnv *env, jobject thiz, jstring installDir, jstring cacheDir, jobject listener)
{
    static const char *const SUBDIRS[] = { "", "1", "2", "3" };
    char root[PATH_MAX], cache[PATH_MAX], exe[PATH_MAX + 16], err[3 * PATH_MAX];
    const char *fail = NULL;
    jmethodID progress = NULL;
    Names mods = { 0 };
    struct stat st;
    (void)thiz;
    get_string(env, installDir, root, sizeof root);
    get_string(env, cacheDir, cache, sizeof cache);
    snprintf(exe, sizeof exe, "%s/tomb123.exe", root);
    if (root[0] == 0 || stat(exe, &st) != 0 || !S_ISREG(st.st_mode)) {
        snprintf(err, sizeof err, "Game files not found in %s", root);
        return (*env)->NewStringUTF(env, err);
    }
    if (make_dirs(cache) != 0) {
        snprintf(err, sizeof err, "Cannot create the translation cache %s: %s", cache, strerror(errno));
        return (*env)->NewStringUTF(env, err);
    }
    if (listener != NULL) {
        progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "onProgress", "(Ljava/lang/String;F)V");
        if (progress == NULL) (*env)->ExceptionClear(env);
    }
    for (int i = 0; i < 4; i++) list_modules(root, SUBDIRS[i], &mods);
    qsort(mods.v, mods.n, sizeof *mods.v, by_name);
    for (int i = 0; i < mods.n && fail == NULL; i++) {
        fail = translate(root, cache, mods.v[i], err, sizeof err);
        jstring name = fail == NULL && progress != NULL ? (*env)->NewStringUTF(env, mods.v[i]) : NULL;
        if (name != NULL) (*env)->CallVoidMethod(env, listener, progress, name, (jfloat)(i + 1) / (jfloat)mods.n);
        if ((*env)->ExceptionCheck(env)) fail = "";
        if (name != NULL) (*env)->DeleteLocalRef(env, name);
    }
    for (int i = 0; i < mods.n; i++) free(mods.v[i]);
    free(mods.v);
    return fail == NULL || (*env)->ExceptionCheck(env) ? NULL : (*env)->NewStringUTF(env, fail);
}

JNI(jintArray, renderLevelMap)(JNIEnv *env, jobject thiz, jstring installDir, jint game, jstring levelFile,
                               jint x, jint y, jint z, jboolean iso)
{
    char file[256];
    (void)thiz, (void)installDir, (void)x, (void)z;
    get_string(env, levelFile, file, sizeof file);
    if (!game_ok(game) || strcmp(file, LEVEL_FILE[game]) != 0) return NULL;
    return level_image(env, game, y, iso == JNI_TRUE);
}

JNI(jint, loadModel)(JNIEnv *env, jobject thiz, jstring path, jstring textureDir)
{
    char key[PATH_MAX];
    (void)thiz, (void)textureDir;
    get_string(env, path, key, sizeof key);
    return load_model(key);
}

JNI(jint, loadClassicModel)(JNIEnv *env, jobject thiz, jstring installDir, jint game, jstring levelFile, jint objectId)
{
    char file[256], key[320];
    (void)thiz, (void)installDir;
    get_string(env, levelFile, file, sizeof file);
    if (!game_ok(game) || objectId <= 0) return -1;
    snprintf(key, sizeof key, "classic:%d:%d:%s", game, objectId, file);
    return load_model(key);
}

JNI(jint, loadAlignedModel)(JNIEnv *env, jobject thiz, jstring path, jstring textureDir, jstring installDir,
                            jint game, jstring levelFile, jint objectId)
{
    char file[256], model[PATH_MAX], key[PATH_MAX + 320];
    (void)thiz, (void)textureDir, (void)installDir;
    get_string(env, path, model, sizeof model);
    get_string(env, levelFile, file, sizeof file);
    if (model[0] == 0 || !game_ok(game) || objectId <= 0) return -1;
    snprintf(key, sizeof key, "aligned:%d:%d:%s:%s", game, objectId, file, model);
    return load_model(key);
}

/* A filled circle in the model's colour on a clear square (bytes R, G, B, A; alpha 0 or 255). */
JNI(jboolean, renderModel)(JNIEnv *env, jobject thiz, jint handle, jfloat yaw, jfloat pitch, jfloat objectPitch,
                           jint size, jobject pixels)
{
    uint32_t colour = 0;
    (void)thiz, (void)yaw, (void)pitch, (void)objectPitch;
    lock();
    if (handle >= 1 && handle <= E.modelCount) colour = colour_of(E.models[handle - 1]);
    unlock();
    uint8_t *p = rgba_buffer(env, pixels, size, size);
    if (colour == 0 || p == NULL) return JNI_FALSE;
    long long d = (long long)size * 4 / 5;      /* the diameter; coordinates below are doubled */
    for (long long y = 0; y < size; y++)
        for (long long x = 0; x < size; x++, p += 4)
            put_rgba(p, colour, (2 * x + 1 - size) * (2 * x + 1 - size) + (2 * y + 1 - size) * (2 * y + 1 - size) <= d * d);
    return JNI_TRUE;
}

/* A solid 16:9 rectangle in the image's colour, min(maxWidth, 256) pixels wide. */
JNI(jintArray, loadImage)(JNIEnv *env, jobject thiz, jstring path, jint maxWidth, jobject pixels)
{
    char name[PATH_MAX];
    (void)thiz;
    get_string(env, path, name, sizeof name);
    int w = maxWidth < 256 ? maxWidth : 256, h = w * 9 / 16 > 0 ? w * 9 / 16 : 1, dims[2] = { w, h };
    uint8_t *p = rgba_buffer(env, pixels, w, h);
    if (name[0] == 0 || p == NULL) return NULL;
    uint32_t colour = colour_of(name);
    for (int i = 0; i < w * h; i++) put_rgba(p + 4 * i, colour, 1);
    return int_array(env, dims, 2);
}

/* No fonts: the app falls back to its own. */
JNI(jintArray, loadFont)(JNIEnv *env, jobject thiz, jstring path, jobject pixels)
{
    (void)env, (void)thiz, (void)path, (void)pixels;
    return NULL;
}
