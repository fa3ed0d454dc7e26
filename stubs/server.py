#!/usr/bin/env python3
"""Stand-in servers for the app's tests and local runs (Python 3 standard library only).

Stands in for:
  * the Xtream-style IPTV server (player_api.php, xmltv.php, live/movie/series stream URLs, posters),
  * the maker's device-activation (licence) panel at panel.example/api.php, which ALWAYS refuses,
    signs nothing and holds no secret,
  * the update server updates.example (/api/version.json and the APK it names),
  * TMDB (api.themoviedb.org /3/movie/now_playing, image.tmdb.org placeholder images).
Every answer is computed from stubs/data.json and the request. See stubs/README.md.
"""
import argparse, hashlib, io, json, os, re, ssl, struct, sys, threading, time, zipfile, zlib
from email.utils import formatdate, parsedate_to_datetime
from functools import lru_cache
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape, quoteattr

HERE = os.path.dirname(os.path.abspath(__file__))
PANEL, UPDATES, TMDB_API, TMDB_IMG = "panel.example", "updates.example", "api.themoviedb.org", "image.tmdb.org"
DATA = {}
OPTS = None


# ---------------------------------------------------------------- helpers
@lru_cache(maxsize=256)
def png(name, w, h):
    """Plain solid-colour PNG; the colour is derived from the name."""
    r, g, b = hashlib.md5(name.encode()).digest()[:3]
    raw = b"".join(b"\x00" + bytes((r, g, b)) * w for _ in range(h))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def placeholder_png(name):
    wide = name.startswith(("bd", "sbd", "np", "backdrop"))
    return png(name, 320, 180) if wide else png(name, 200, 300)


def fmt_text(ts):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(ts))


def fmt_xmltv(ts):
    return time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(ts))


def find_user(u, p):
    return next((x for x in DATA["users"] if x["username"] == u and x["password"] == p), None)


def all_episodes():
    for s in DATA["series"]:
        for season, eps in s.get("episodes", {}).items():
            for e in eps:
                yield s, int(season), e


def category_name(kind, cid):
    return next((c["category_name"] for c in DATA[kind + "_categories"] if str(c["category_id"]) == str(cid)), None)


def programmes(ch, now=None):
    """One-hour programmes from now-3h to now+24h (aligned on the hour), titles from the data file."""
    now = time.time() if now is None else now
    h0 = int(now // 3600) * 3600
    titles = ch.get("epg_titles") or [ch["name"]]
    out = []
    for k in range(-3, 24):
        start = h0 + k * 3600
        stop = start + 3600
        title = titles[(start // 3600) % len(titles)]
        out.append({"id": str((start // 3600) * 1000 + int(ch["stream_id"]) % 1000), "epg_id": ch["epg_channel_id"],
                    "title": title, "lang": "pt", "description": f"{title} em {ch['name']}.",
                    "start": fmt_text(start), "end": fmt_text(stop),
                    "start_timestamp": str(start), "stop_timestamp": str(stop), "channel_id": ch["epg_channel_id"],
                    "now_playing": 1 if start <= now < stop else 0, "has_archive": 0})
    return out


def stream_bytes(ext):
    """A few bytes of the right kind with a video content type (not playable media)."""
    ext = ext.lower()
    if ext == "ts":
        return b"".join(b"\x47\x1f\xff\x10" + b"\xff" * 184 for _ in range(8)), "video/mp2t"
    if ext in ("mkv", "webm"):
        return b"\x1a\x45\xdf\xa3\x9f\x42\x86\x81\x01\x42\xf7\x81\x01" + b"\x00" * 64, "video/x-matroska"
    if ext == "avi":
        return b"RIFF\x00\x00\x00\x00AVI LIST" + b"\x00" * 64, "video/x-msvideo"
    return struct.pack(">I", 24) + b"ftypisom\x00\x00\x02\x00isomiso2" + b"\x00" * 64, "video/mp4"


@lru_cache(maxsize=1)
def apk_bytes():
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        for name, text in DATA["update"].get("apk_entries", {"README.txt": "stand-in"}).items():
            z.writestr(zipfile.ZipInfo(name, (2026, 1, 1, 0, 0, 0)), text)
    return buf.getvalue()


# ---------------------------------------------------------------- request handler
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "StandIn/1.0"
    timeout = 60

    def setup(self):
        super().setup()
        if isinstance(self.connection, ssl.SSLSocket):
            self.connection.do_handshake()

    def log_message(self, fmt, *a):
        if OPTS.verbose:
            sys.stderr.write("%s %s\n" % (self.server.scheme, fmt % a))

    # -- plumbing
    def send(self, code, body=b"", ctype="application/json; charset=utf-8", headers=None):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        if ctype:
            self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def json(self, obj, code=200, headers=None):
        self.send(code, json.dumps(obj, ensure_ascii=False).replace("{base}", self.base), headers=headers)

    def do_GET(self):
        self.route()

    do_HEAD = do_POST = do_GET

    def route(self):
        host_hdr = self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_address[1]
        host_hdr = re.sub(r"[^A-Za-z0-9.:\-\[\]]", "", host_hdr)
        self.host = re.sub(r":\d+$", "", host_hdr).lower()
        self.base = "%s://%s" % (self.server.scheme, host_hdr)
        parts = urlsplit(self.path)
        self.rpath = parts.path
        self.q = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        n = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(n) if n > 0 else b""
        if self.command == "POST" and "x-www-form-urlencoded" in (self.headers.get("Content-Type") or ""):
            for k, v in parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True).items():
                self.q.setdefault(k, v[0])
        try:
            {PANEL: self.panel, UPDATES: self.updates, TMDB_API: self.tmdb, TMDB_IMG: self.tmdb_image}.get(
                self.host, self.xtream)()
        except (BrokenPipeError, ConnectionResetError):
            pass
        except Exception as e:  # a bug in the stand-in: answer 500 rather than hang the client
            self.json({"error": "stand-in failure: %s" % e}, 500)

    # ------------------------------------------------------------ Xtream
    def xtream(self):
        p = self.rpath
        if p == "/player_api.php":
            return self.player_api()
        if p == "/xmltv.php":
            return self.xmltv()
        m = re.fullmatch(r"/images/([A-Za-z0-9_\-]+)\.png", p)
        if m:
            return self.send(200, placeholder_png(m.group(1)), "image/png", {"Cache-Control": "max-age=86400"})
        m = re.fullmatch(r"/(live|movie|series)/([^/]+)/([^/]+)/(\d+)\.([A-Za-z0-9]+)", p)
        if m:
            return self.stream(*m.groups())
        self.json({"error": "not found"}, 404)

    def stream(self, kind, u, pw, sid, ext):
        if not find_user(u, pw):
            return self.json({"error": "invalid credentials"}, 401)
        ids = {"live": lambda: {int(c["stream_id"]) for c in DATA["live_streams"]},
               "movie": lambda: {int(v["stream_id"]) for v in DATA["vod_streams"]},
               "series": lambda: {int(e["id"]) for _, _, e in all_episodes()}}[kind]()
        if int(sid) not in ids:
            return self.json({"error": "stream not found"}, 404)
        if kind == "live" and ext.lower() == "m3u8":
            text = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n" \
                   "#EXTINF:10.0,\n/live/%s/%s/%s.ts\n" % (u, pw, sid)
            return self.send(200, text, "application/vnd.apple.mpegurl")
        body, ctype = stream_bytes(ext)
        self.send(200, body, ctype)

    def player_api(self):
        q = self.q
        user = find_user(q.get("username", ""), q.get("password", ""))
        if not user:
            return self.json({"user_info": {"auth": 0}}, 401)
        action = q.get("action", "")
        cat = q.get("category_id", "").strip()

        def by_cat(items):
            return [x for x in items if not cat or str(x.get("category_id")) == cat]

        if action == "":
            now = int(time.time())
            port = self.server.server_address[1]
            return self.json({
                "user_info": {"auth": 1, "username": user["username"], "password": user["password"],
                              "message": "", "status": user["status"], "exp_date": user["exp_date"],
                              "is_trial": user.get("is_trial", "0"), "active_cons": "0",
                              "created_at": user.get("created_at", ""), "max_connections": user.get("max_connections", "1"),
                              "allowed_output_formats": ["m3u8", "ts"]},
                "server_info": {"url": self.host, "port": str(port), "https_port": str(port),
                                "server_protocol": self.server.scheme, "rtmp_port": "0",
                                "timezone": DATA["server"].get("timezone", "UTC"), "timestamp_now": now,
                                "time_now": fmt_text(now)}})
        if action in ("get_live_categories", "get_vod_categories", "get_series_categories"):
            kind = action.split("_")[1]
            return self.json([dict(c, parent_id=0) for c in DATA[kind + "_categories"]])
        if action == "get_live_streams":
            return self.json([dict({k: v for k, v in c.items() if k != "epg_titles"}, num=i + 1, stream_type="live",
                                   category_ids=[int(c["category_id"])], added="1700000000", direct_source="")
                              for i, c in enumerate(by_cat(DATA["live_streams"]))])
        if action == "get_vod_streams":
            return self.json([dict({k: v for k, v in m.items() if k != "info"}, num=i + 1, stream_type="movie",
                                   category_ids=[int(m["category_id"])], direct_source="")
                              for i, m in enumerate(by_cat(DATA["vod_streams"]))])
        if action == "get_series":
            if not cat and user.get("bulk_series_empty"):  # a provider whose bulk series list is empty
                return self.json([])
            return self.json([dict({k: v for k, v in s.items() if k != "episodes"}, num=i + 1,
                                   category_name=category_name("series", s["category_id"]),
                                   category_ids=[int(s["category_id"])])
                              for i, s in enumerate(by_cat(DATA["series"]))])
        if action == "get_vod_info":
            m = next((m for m in DATA["vod_streams"] if str(m["stream_id"]) == q.get("vod_id", "").strip()), None)
            if not m:
                return self.json({"error": "vod not found"}, 404)
            info = dict(m.get("info", {}), name=m["name"], movie_image=m["stream_icon"], cover=m["stream_icon"],
                        cover_big=m["stream_icon"], backdrop_path=m.get("backdrop_path", []))
            return self.json({"info": info, "movie_data": {
                "stream_id": m["stream_id"], "name": m["name"], "added": m.get("added", ""),
                "category_id": m["category_id"], "container_extension": m["container_extension"], "direct_source": ""}})
        if action == "get_series_info":
            s = next((s for s in DATA["series"] if str(s["series_id"]) == q.get("series_id", "").strip()), None)
            if not s:
                return self.json({"error": "series not found"}, 404)
            keys = ("name", "cover", "plot", "cast", "director", "genre", "releaseDate", "rating", "backdrop_path",
                    "category_id", "last_modified")
            eps = {season: [dict(e, season=int(season)) for e in lst] for season, lst in s["episodes"].items()}
            seasons = [{"season_number": int(n), "name": "Temporada %s" % n, "episode_count": len(lst),
                        "cover": s["cover"]} for n, lst in sorted(eps.items(), key=lambda kv: int(kv[0]))]
            return self.json({"seasons": seasons, "info": {k: s.get(k, "") for k in keys}, "episodes": eps})
        if action in ("get_short_epg", "get_simple_data_table"):
            ch = next((c for c in DATA["live_streams"] if str(c["stream_id"]) == q.get("stream_id", "").strip()), None)
            if not ch:
                return self.json({"epg_listings": []})
            progs = programmes(ch)
            if action == "get_short_epg":
                now = time.time()
                progs = [x for x in progs if int(x["stop_timestamp"]) > now]
                limit = q.get("limit", "4").strip()
                progs = progs[:int(limit)] if limit.isdigit() else progs[:4]
                for x in progs:
                    x.pop("now_playing", None)
            return self.json({"epg_listings": progs})
        self.json({"error": "unknown action %s" % action}, 400)

    def xmltv(self):
        if not find_user(self.q.get("username", ""), self.q.get("password", "")):
            return self.send(401, "unauthorized", "text/plain; charset=utf-8")
        now = time.time()
        h0 = int(now // 3600) * 3600
        out = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="stand-in">']
        chans = [c for c in DATA["live_streams"] if c.get("epg_channel_id")]
        for c in chans:
            out.append('<channel id=%s><display-name>%s</display-name><icon src=%s/></channel>' % (
                quoteattr(c["epg_channel_id"]), escape(c["name"]), quoteattr(c["stream_icon"].replace("{base}", self.base))))
        for c in chans:
            for x in programmes(c, h0):
                out.append('<programme start="%s" stop="%s" channel=%s><title lang="pt">%s</title>'
                           '<desc lang="pt">%s</desc></programme>' % (
                               fmt_xmltv(int(x["start_timestamp"])), fmt_xmltv(int(x["stop_timestamp"])),
                               quoteattr(c["epg_channel_id"]), escape(x["title"]), escape(x["description"])))
        out.append("</tv>\n")
        body = "\n".join(out).encode("utf-8")
        etag = '"%s"' % hashlib.sha1(body).hexdigest()[:20]
        headers = {"ETag": etag, "Last-Modified": formatdate(h0, usegmt=True), "Cache-Control": "no-cache"}
        inm = self.headers.get("If-None-Match")
        ims = self.headers.get("If-Modified-Since")
        fresh = False
        if inm:
            fresh = inm.strip() == "*" or etag in [t.strip() for t in inm.split(",")]
        elif ims:
            try:
                fresh = parsedate_to_datetime(ims).timestamp() >= h0
            except (TypeError, ValueError):
                fresh = False
        if fresh:
            self.send_response(304)
            for k, v in headers.items():
                self.send_header(k, v)
            self.send_header("Content-Length", "0")
            return self.end_headers()
        self.send(200, body, "application/xml; charset=utf-8", headers)

    # ------------------------------------------------------------ panel (always refuses)
    def panel(self):
        if self.rpath not in ("/api.php", "/api/api.php"):
            return self.json({"status": "error", "message": "not found"}, 404)
        action = self.q.get("action", "")
        msgs = DATA["panel"]["messages"]
        support = DATA["panel"].get("support_whatsapp", "")
        not_accepted = msgs["not_accepted"]
        if action == "get_config":
            return self.json({"status": "refused", "message": msgs["get_config"], "message_global": msgs["get_config"],
                              "dns": [], "server_sig": None}, 403)
        if action == "check_mac":
            return self.json({"active": False, "status": "inactive", "expired": False, "message": msgs["check_mac"],
                              "mac": self.q.get("mac", ""), "username": None, "password": None, "dns": None,
                              "expiry_date": None, "support_whatsapp": support, "server_sig": None})
        if action == "register_device_login":
            # signed requests carry sig; the manual form does not and speaks the manual protocol's codes
            code = "authorization_denied" if "sig" in self.q else "explicit_inactive_account"
            return self.json({"success": False, "active": False, "conflict": False, "code": code,
                              "message": msgs["register_device_login"], "dns": None, "expiry_date": None,
                              "server_sig": None})
        if action in ("report_device_candidate", "ack_device_candidate"):
            return self.json({"accepted": False, "reason": "device_not_active", "state": "rejected",
                              "message": not_accepted, "server_sig": None})
        if action == "playlists":
            reply = {"ok": False, "code": "device_not_active", "message": not_accepted, "selected_id": None,
                     "playlists": [], "support_whatsapp": support, "support_qr_enabled": False}
            return self.json({"data": json.dumps(reply, ensure_ascii=False), "server_sig": None})
        if action == "sync_xtream_expiry":
            return self.json({"accepted": False, "identityMatch": False, "identity_match": False,
                              "expiryDate": None, "expiry_date": None, "reason": "device_not_active",
                              "message": not_accepted, "server_sig": None})
        self.json({"status": "error", "message": "unknown action"}, 400)

    # ------------------------------------------------------------ update server
    def updates(self):
        up = DATA["update"]
        if self.rpath == "/api/version.json":
            port = OPTS.https_port_bound
            host = UPDATES if port == 443 else "%s:%d" % (UPDATES, port)
            code = OPTS.update_version_code if OPTS.update_version_code is not None else up["version_code"]
            return self.json({"version_code": code, "version_name": up["version_name"],
                              "apk_url": "https://%s%s" % (host, up["apk_path"]), "mandatory": up.get("mandatory", False),
                              "changelog": up.get("changelog", ""), "published_at": up.get("published_at", "")},
                             headers={"Cache-Control": "no-store"})
        if self.rpath == up["apk_path"]:
            return self.send(200, apk_bytes(), "application/vnd.android.package-archive",
                             {"Content-Disposition": 'attachment; filename="%s"' % os.path.basename(up["apk_path"])})
        self.json({"error": "not found"}, 404)

    # ------------------------------------------------------------ TMDB
    def tmdb(self):
        # stands for TMDB as the app reaches it with its own key: any api_key (or none) is taken
        if self.rpath == "/3/movie/now_playing":
            page = self.q.get("page", "1")
            page = int(page) if page.isdigit() and int(page) > 0 else 1
            items = DATA["tmdb_now_playing"]
            return self.json({"page": page, "results": items if page == 1 else [], "total_pages": 1,
                              "total_results": len(items)})
        self.json({"status_code": 34, "status_message": "The resource you requested could not be found.",
                   "success": False}, 404)

    def tmdb_image(self):
        m = re.fullmatch(r"/t/p/[A-Za-z0-9_]+/([A-Za-z0-9_\-]+)\.(jpg|jpeg|png|webp)", self.rpath)
        if not m:
            return self.send(404, "not found", "text/plain")
        # always PNG bytes (decoders sniff the format), labelled as PNG
        self.send(200, placeholder_png(m.group(1)), "image/png", {"Cache-Control": "max-age=86400"})


# ---------------------------------------------------------------- servers
class Server(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True

    def __init__(self, addr, scheme, ctx=None):
        self.scheme, self.ctx = scheme, ctx
        super().__init__(addr, Handler)

    def get_request(self):
        sock, addr = super().get_request()
        if self.ctx:
            sock = self.ctx.wrap_socket(sock, server_side=True, do_handshake_on_connect=False)
        return sock, addr

    def handle_error(self, request, client_address):
        if OPTS.verbose:
            super().handle_error(request, client_address)


def main():
    global OPTS, DATA
    ap = argparse.ArgumentParser(description="Stand-in Xtream server, panel (always refuses), TMDB and update server.")
    ap.add_argument("--http-port", type=int, default=0, help="plain HTTP port (0 = pick a free one)")
    ap.add_argument("--http-host", default="127.0.0.1")
    ap.add_argument("--https-host", default="127.0.0.1")
    ap.add_argument("--https-port", type=int, default=443, help="TLS port (0 = pick a free one)")
    ap.add_argument("--no-https", action="store_true", help="serve plain HTTP only")
    ap.add_argument("--data", default=os.path.join(HERE, "data.json"))
    ap.add_argument("--cert", default=os.path.join(HERE, "cert.pem"))
    ap.add_argument("--key", default=os.path.join(HERE, "key.pem"))
    ap.add_argument("--update-version-code", type=int, default=None, help="version_code served in version.json")
    ap.add_argument("--verbose", action="store_true", help="log requests to stderr")
    OPTS = ap.parse_args()
    with open(OPTS.data, encoding="utf-8") as f:
        DATA = json.load(f)
    try:
        http = Server((OPTS.http_host, OPTS.http_port), "http")
    except OSError as e:
        print("error: cannot listen for HTTP on %s:%d: %s" % (OPTS.http_host, OPTS.http_port, e), file=sys.stderr)
        return 2
    servers = [http]
    OPTS.https_port_bound = 443
    if not OPTS.no_https:
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(OPTS.cert, OPTS.key)
        try:
            https = Server((OPTS.https_host, OPTS.https_port), "https", ctx)
        except OSError as e:
            print("error: cannot listen for HTTPS on %s:%d: %s" % (OPTS.https_host, OPTS.https_port, e), file=sys.stderr)
            return 2
        OPTS.https_port_bound = https.server_address[1]
        servers.append(https)
    print("XTREAM http://127.0.0.1:%d" % http.server_address[1], flush=True)
    if not OPTS.no_https:
        print("HTTPS https://%s:%d" % (OPTS.https_host, OPTS.https_port_bound), flush=True)
    threads = [threading.Thread(target=s.serve_forever, daemon=True) for s in servers]
    for t in threads:
        t.start()
    try:
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        return 0


if __name__ == "__main__":
    sys.exit(main())
