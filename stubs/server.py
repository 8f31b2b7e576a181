#!/usr/bin/env python3
# Stand-in for the app's photo server (api.example, weipai.example, devserver.example:8010): every call
# in the app's loaders, net/UploadFile.java and utils/UploadThread.java,
# answered from the accounts in stubs/accounts.json and what the app sends.
import hashlib
import json
import math
import os
import re
import signal
import struct
import sys
import tempfile
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

PIC_URL = "http://api.example/photo/pic/"
ACCOUNTS = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "accounts.json")))
BY_UID = {a["uid"]: a for a in ACCOUNTS}
BY_BDUSS = {a["bduss"]: a for a in ACCOUNTS}
VERSION = {"versionCode": 2, "versionName": "1.1", "url": "http://devserver.example:8010/photo/downloadapp/",
           "force": 0, "filesize": 102400,
           "features": "Photos on the map load faster;See who liked your photo in the inbox;Fewer crashes"}
PACKAGE = bytes(range(256)) * (VERSION["filesize"] // 256)
# (name, lng, lat, address): places around the default location (Tiananmen, bd09ll 116.4040, 39.9151)
PLACES = [
    ("Tiananmen", 116.4039, 39.9152, "East Chang'an Avenue, Dongcheng"),
    ("Tiananmen Square", 116.4041, 39.9092, "East Chang'an Avenue, Dongcheng"),
    ("Palace Museum", 116.4034, 39.9242, "4 Jingshan Front Street, Dongcheng"),
    ("Zhongshan Park", 116.3985, 39.9165, "4 Zhonghua Road, Dongcheng"),
    ("Working People's Cultural Palace", 116.4096, 39.9170, "East of Tiananmen, Dongcheng"),
    ("National Museum of China", 116.4079, 39.9110, "16 East Chang'an Avenue, Dongcheng"),
    ("Great Hall of the People", 116.3998, 39.9095, "West Chang'an Avenue, Xicheng"),
    ("Chairman Mao Memorial Hall", 116.4041, 39.9050, "11 Qianmen East Street, Dongcheng"),
    ("Zhengyangmen (Qianmen)", 116.4042, 39.9013, "Qianmen Street, Dongcheng"),
    ("Wangfujing Pedestrian Street", 116.4177, 39.9175, "Wangfujing Street, Dongcheng"),
    ("Beijing Hotel", 116.4182, 39.9143, "33 East Chang'an Avenue, Dongcheng"),
    ("Jingshan Park", 116.4034, 39.9317, "44 Jingshan West Street, Xicheng"),
]

PIC_DIR = tempfile.TemporaryDirectory(prefix="weipai-pics-")
LOCK = threading.Lock()
pics = set()          # ids of uploaded pictures, stored as PIC_DIR/<id>.jpg
events = {}           # event id -> event dict
comments = []
messages = []
feedback, crash_logs, reports = [], [], []
seq = {"pic": 0, "event": 0, "comment": 0, "msg": 0}


class Fail(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code = code


def ok(**kw):
    return dict(error_no=0, errcode=0, errmsg="", error_msg="", **kw)


def err(code, msg):  # every result key some caller reads: error_no, errcode/errmsg, error_msg
    return dict(error_no=code, errcode=code, errmsg=msg, error_msg=msg)


def next_id(kind):
    seq[kind] += 1
    return seq[kind]


def stamp(t):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(t))


def png(rgb, size=64):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = (b"\0" + bytes(rgb) * size) * size
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def pic_url(ev, size=""):
    return PIC_URL + "%spspic_%s.jpg" % (size, ev["pic"])


def user_fields(uid):
    a = BY_UID.get(uid, {})
    return a.get("name", ""), a.get("avatar", "")


def event_by_id(f, *keys):
    eid = next((f[k] for k in keys if f.get(k)), None)
    if eid is None or int(eid) not in events:
        raise Fail(2, "no such photo: %s" % eid)
    return events[int(eid)]


def signed_in(me):
    if me is None:
        raise Fail(1, "not signed in")
    return me


def newest(uid=None, located=False):
    evs = sorted(events.values(), key=lambda e: -e["id"])
    return [e for e in evs if (uid is None or e["owner"] == uid) and (not located or e["lng"] is not None)]


def notify(to, sender, ev, action, text):
    """A comment (1), like (2) or reply/@ (3) on a photo becomes a message for `to`."""
    sid = sender["uid"] if sender else ""
    if sid == to:
        return
    dup = 1 + sum(1 for m in messages if (m["to"], m["sender"], m["event"], m["action"]) == (to, sid, ev["id"], action))
    messages.append(dict(id=next_id("msg"), to=to, sender=sid, event=ev["id"], action=action, text=text,
                         time=time.time(), read=False, duplicate=dup))


# ---- calls: each takes (form, signed-in account or None) and returns the answer dict ----

def getversion(f, me):
    return ok(data=VERSION)


def gethotphoto(f, me):
    start, count = int(f.get("start", 0)), int(f.get("count", 20))
    evs = sorted(events.values(), key=lambda e: (-e["likes"], -e["id"]))[start:start + count]
    data = []
    for e in evs:
        name, photo = user_fields(e["owner"])
        data.append({"user_photo": photo, "user_name": name, "user_id": e["owner"], "event_id": e["id"],
                     "160_path": pic_url(e, "160_"), "path": pic_url(e)})
    return ok(data=data)


def geteventbygridredis(f, me):
    x0, x1, y0, y1 = (float(f[k]) for k in ("minX", "maxX", "minY", "maxY"))
    evs = [e for e in newest(located=True) if x0 <= e["lng"] <= x1 and y0 <= e["lat"] <= y1]
    return ok(photos=[{"event_id": e["id"], "path": pic_url(e, "323_"), "small_path": pic_url(e, "80_"),
                       "loc_x": e["lng"], "loc_y": e["lat"]} for e in evs[:int(f.get("count", 50))]])


def getuserevent(f, me):
    uid = f.get("user_id") or signed_in(me)["uid"]
    if f.get("mode") == "1":
        evs = newest(uid, located=True)[:int(f.get("count", 50))]
        return ok(photos=[{"event_id": e["id"], "path": pic_url(e), "80_path": pic_url(e, "80_"),
                           "160_path": pic_url(e, "160_"), "loc_x": e["lng"], "loc_y": e["lat"]} for e in evs])
    pn, rn = int(f.get("pn", 1)), int(f.get("rn", 10))
    evs = newest(uid)[(pn - 1) * rn:pn * rn]
    return ok(events=[{"event_id": e["id"], "path": pic_url(e), "80_path": pic_url(e, "80_"), "160_path": pic_url(e, "160_"),
                       "create_time": int(e["time"]), "text": e["text"], "status": e["status"]} for e in evs])


def addevent(f, me):
    signed_in(me)
    if f.get("pic") not in pics:
        raise Fail(2, "unknown picture: %s" % f.get("pic"))
    try:
        lng, lat = float(f["loc_x"]), float(f["loc_y"])
    except (KeyError, ValueError):
        lng = lat = None  # published without a place: not on the maps
    ev = dict(id=next_id("event"), pic=f["pic"], owner=me["uid"], text=f.get("text", ""), lng=lng, lat=lat,
              poi_name=f.get("poi_name", ""), poi_uid=f.get("poi_uid", ""), time=time.time(), likes=0, status=5)
    events[ev["id"]] = ev
    return ok(event_id=ev["id"])


def getpoi(f, me):
    x, y = float(f["loc_x"]), float(f["loc_y"])
    k = math.cos(math.radians(y))
    near = sorted(PLACES, key=lambda p: ((p[1] - x) * k) ** 2 + (p[2] - y) ** 2)
    return ok(data={"poi": [{"name": n, "loc_x": lng, "loc_y": lat, "addr": addr,
                             "uid": hashlib.md5(n.encode()).hexdigest()[:24]} for n, lng, lat, addr in near]})


def getinbox(f, me):
    uid, after = signed_in(me)["uid"], int(f.get("msg_id") or 0)
    out = []
    for m in messages:
        if m["to"] == uid and m["id"] > after and not m["read"]:
            name, photo = user_fields(m["sender"])
            out.append({"msg_id": m["id"], "send_user_id": int(m["sender"] or 0), "send_user_name": name,
                        "send_user_photo": photo, "event_id": m["event"], "create_time": stamp(m["time"]),
                        "comment_content": m["text"], "action": m["action"], "duplicate": m["duplicate"],
                        "thumb_path": pic_url(events[m["event"]], "160_")})
    return ok(messages=out)


def setinboxread(f, me):
    uid = f.get("receive_user_id") or signed_in(me)["uid"]
    ids = {int(i) for i in f.get("msg_ids", "").split(",") if i.strip()}
    for m in messages:
        if m["to"] == uid and m["id"] in ids:
            m["read"] = True
    return ok()


def reportpicture(f, me):
    ev = event_by_id(f, "event_id")
    reports.append(dict(event=ev["id"], by=me and me["uid"], type=f.get("report_img_type", ""),
                        contact=f.get("report_user_info", ""), msg=f.get("report_msg", ""), time=time.time()))
    return ok()


def seteventdelete(f, me):
    uid = signed_in(me)["uid"]
    ids = [int(i) for i in f.get("event_ids", "").split(",") if i.strip()]
    for i in ids:
        if i not in events or events[i]["owner"] != uid:
            raise Fail(3, "not your photo: %d" % i)
    for i in ids:
        del events[i]
    comments[:] = [c for c in comments if c["event"] not in ids]
    messages[:] = [m for m in messages if m["event"] not in ids]
    return ok()


def getuserinfo(f, me):
    uid = f.get("user_id") or signed_in(me)["uid"]
    if uid not in BY_UID:
        raise Fail(2, "no such user: %s" % uid)
    a = BY_UID[uid]
    return ok(user={"user_id": uid, "user_name": a["name"], "user_photo": a["avatar"], "confidence_level": a["level"]})


def getevent(f, me):
    e = event_by_id(f, "event_id", "pid", "id")
    name, photo = user_fields(e["owner"])
    addr = next((p[3] for p in PLACES if e["poi_name"] == p[0]), "")
    event = {"text": e["text"], "address": addr, "poi_name": e["poi_name"], "pic": e["pic"], "path": pic_url(e),
             "user_name": name, "user_id": e["owner"], "user_photo": photo, "happen_time": stamp(e["time"]),
             "like": e["likes"], "loc_x": e["lng"] or 0.0, "loc_y": e["lat"] or 0.0}
    return ok(event=json.dumps(event, separators=(",", ":")))  # the caller reads it as text and parses it again


def getloccomments(f, me):
    e = event_by_id(f, "event_id", "pid", "id")
    out = []
    for c in comments:
        if c["event"] == e["id"]:
            name, photo = user_fields(c["user"])
            out.append({"title": c["title"], "content": c["content"], "create_time": stamp(c["time"]),
                        "user_name": name, "user_photo": photo, "user_id": c["user"]})
    return ok(comment=out)


def likephoto(f, me):
    e = event_by_id(f, "pid", "event_id")
    e["likes"] += 1
    notify(e["owner"], me, e, 2, "")
    return ok(like=e["likes"])


def addcomment(f, me):
    signed_in(me)
    e = event_by_id(f, "event_id")
    at = f.get("at_people", "")
    c = dict(id=next_id("comment"), event=e["id"], user=me["uid"], content=f.get("content", ""),
             title=f.get("title", ""), at=at, time=time.time())
    comments.append(c)
    notify(e["owner"], me, e, 3 if at else 1, c["content"])
    for token in set(re.split(r"[\s,;@]+", at)) - {""}:
        a = BY_UID.get(token) or next((x for x in ACCOUNTS if x["name"] == token), None)
        if a and a["uid"] != e["owner"]:
            notify(a["uid"], me, e, 3, c["content"])
    return ok(comment_id=c["id"])


def addfeedback(f, me):
    text = {k: v for k, v in f.items() if k not in ("platform", "BDUSS", "user_id") and v}
    if not text:
        raise Fail(2, "empty feedback")
    feedback.append(dict(by=me and me["uid"], fields=text, time=time.time()))
    return ok()


def sendlog(f, me):
    crash_logs.append(dict(by=me and me["uid"], fields=f, time=time.time()))
    return ok()


CALLS = {"getversion": getversion, "gethotphoto": gethotphoto, "geteventbygridredis": geteventbygridredis,
         "getuserevent": getuserevent, "addevent": addevent, "community/getpoi": getpoi, "getinbox": getinbox,
         "setinboxread": setinboxread, "community/reportpicture": reportpicture, "seteventdelete": seteventdelete,
         "getuserinfo": getuserinfo, "getevent": getevent, "getloccomments": getloccomments,
         "likephoto": likephoto, "addcomment": addcomment, "addfeedback": addfeedback, "app/sendlog": sendlog}


def parse_form(ctype, body):
    m = re.search(r'boundary="?([^";]+)', ctype)
    if ctype.startswith("multipart/") and m:
        form = {}
        for part in body.split(b"--" + m.group(1).encode())[1:-1]:
            head, _, data = part.partition(b"\r\n\r\n")
            name = re.search(rb'name="([^"]*)"', head)
            if name:
                form[name.group(1).decode()] = data[:-2].decode("utf-8", "replace")
        return form
    return dict(parse_qsl(body.decode("utf-8", "replace"), keep_blank_values=True))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"  # answers "Expect: 100-continue" (httpclient's POSTs) at once

    def do_GET(self):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        path = url.path[len("/photo/"):] if url.path.startswith("/photo/") else url.path.lstrip("/")
        form = dict(parse_qsl(url.query, keep_blank_values=True))
        ctype = self.headers.get("Content-Type", "")
        if self.command == "POST" and not ctype.startswith("application/octet-stream"):
            form.update(parse_form(ctype, body))
        cookie = re.search(r"BDUSS=([^;\s]+)", self.headers.get("Cookie", ""))
        me = BY_BDUSS.get(form.get("BDUSS")) or BY_BDUSS.get(cookie and cookie.group(1)) or BY_UID.get(form.get("user_id"))
        self.who = me["name"] if me else "-"
        pic = re.fullmatch(r"pic/(?:\d+_)?pspic_(\w+)\.jpg", path)
        avatar = re.fullmatch(r"pic/avatar_(\w+)\.png", path)
        if pic and pic.group(1) in pics:
            with open(os.path.join(PIC_DIR.name, pic.group(1) + ".jpg"), "rb") as fh:
                return self.send(200, fh.read(), "image/jpeg")
        if avatar and avatar.group(1) in BY_UID:
            h = hashlib.md5(avatar.group(1).encode()).digest()
            return self.send(200, png((64 + h[0] % 160, 64 + h[1] % 160, 64 + h[2] % 160)), "image/png")
        if path == "downloadapp/":  # answers a Range from FileDownloader with that part, so a download resumes
            start, end = re.fullmatch(r"(?:bytes=(\d+)-(\d*))?", self.headers.get("Range", "")).groups()
            part = PACKAGE[int(start):int(end) + 1 if end else None] if start else PACKAGE
            return self.send(206 if start else 200, part, "application/vnd.android.package-archive")
        with LOCK:
            try:
                if path == "addpic":
                    answer = self.addpic(body)
                elif path in CALLS:
                    answer = CALLS[path](form, me)
                else:
                    return self.send(404, self.json(err(404, "no such call: " + path)))
            except Fail as e:
                answer = err(e.code, str(e))
            except (KeyError, ValueError) as e:
                answer = err(-1, "bad request: %r" % e)
        self.send(200, self.json(answer))

    do_POST = do_GET

    def addpic(self, body):
        if not body:
            raise Fail(2, "empty picture")
        pid = "p%d" % next_id("pic")
        with open(os.path.join(PIC_DIR.name, pid + ".jpg"), "wb") as fh:
            fh.write(body)
        pics.add(pid)
        return ok(pic=pid)  # "pic" last: UploadFile takes the id between the last ':'+2 and the last '"'

    @staticmethod
    def json(answer):
        return json.dumps(answer, separators=(",", ":"), ensure_ascii=False).encode()

    def send(self, code, body, ctype="application/json; charset=utf-8"):
        # status line, headers and body in one write, but addpic's body a moment after its headers, as a
        # real server may send them: net/UploadFile.java reads its raw answer until the connection closes
        head = "HTTP/1.1 %d %s\r\nContent-Type: %s\r\nContent-Length: %d\r\nConnection: close\r\n\r\n" % (
            code, self.responses[code][0], ctype, len(body))
        if urlsplit(self.path).path.endswith("/addpic"):
            self.wfile.write(head.encode())
            self.wfile.flush()
            time.sleep(0.1)
            head = ""
        self.wfile.write(head.encode() + body)
        self.wfile.flush()
        self.close_connection = True
        sys.stderr.write("%s %s %s%s user=%s -> %d %dB\n" % (time.strftime("%H:%M:%S"), self.command,
                         self.headers.get("Host", ""), self.path, self.who, code, len(body)))


def main():
    servers = [ThreadingHTTPServer(("127.0.0.1", port), Handler) for port in (80, 8010)]
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))  # exits through PIC_DIR's clean-up
    threading.Thread(target=servers[1].serve_forever, daemon=True).start()
    sys.stderr.write("server stand-in on 127.0.0.1:80 and :8010, pictures in %s\n" % PIC_DIR.name)
    servers[0].serve_forever()


if __name__ == "__main__":
    main()
