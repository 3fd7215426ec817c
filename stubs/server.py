#!/usr/bin/env python3
"""Stand-in for the farm's PHP backend (every pyomapp/*.php the app calls, plus the uploaded pictures
under pyomapp/uploads/) and for the public weather service AiotActivity asks (GET v1/forecast).

Python 3.11 standard library only. Data is kept in SQLite and every reply is computed from it; the
weather conditions come from the command line (or a JSON file read on each call). Finance costs are
entered on the farm's web portal, which is not part of the app: they are read from a CSV file
(date,zone,amount). Run: python3 stubs/server.py --port 8080 --db stubs/data/farm.db ...
"""
import argparse
import csv
import datetime
import hashlib
import json
import mimetypes
import os
import re
import secrets
import sqlite3
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
# AddActivity/EditActivity send the category's index "0".."5"; a Thai category name is stored as its index too.
CATEGORIES = ["ไม้ยืนต้น", "ไม้ล้มลุก", "ไม้เลื้อย", "ไม้ประดับ", "พืชผักสวนครัว", "สมุนไพร"]
FLOWERING = "ออกดอก/ติดผล"
# The statuses the app's own screens name (DashboardActivity, PlantDetailActivity); a new database
# starts with them, and ManageStatusActivity edits the list.
FIRST_STATUSES = ["กำลังเจริญเติบโต", FLOWERING, "เก็บเกี่ยวผลผลิต"]

SCHEMA = """
CREATE TABLE IF NOT EXISTS users (idu INTEGER PRIMARY KEY, fullname TEXT, farmname TEXT,
  username TEXT UNIQUE NOT NULL, pw_salt TEXT, pw_hash TEXT, phone TEXT, photo TEXT);
CREATE TABLE IF NOT EXISTS botany (idb INTEGER PRIMARY KEY AUTOINCREMENT, idu INTEGER, nameb TEXT, typeb TEXT,
  name1 TEXT, name2 TEXT, harvest_days INTEGER, season TEXT, image_path TEXT, care_guide TEXT);
CREATE TABLE IF NOT EXISTS plants (idp INTEGER PRIMARY KEY, idb INTEGER, idu INTEGER, plant_date TEXT,
  zones TEXT, plots TEXT, status TEXT, latitude REAL, longitude REAL, last_photo_date TEXT);
CREATE TABLE IF NOT EXISTS statuses (name TEXT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS photos (id_photo INTEGER PRIMARY KEY AUTOINCREMENT, idp INTEGER, idu INTEGER, note TEXT,
  photo_path TEXT, record_date TEXT);
CREATE TABLE IF NOT EXISTS activities (ida INTEGER PRIMARY KEY, idp INTEGER, activity_type TEXT,
  details TEXT, activity_date TEXT, recorded_at TEXT);
CREATE TABLE IF NOT EXISTS locations (id INTEGER PRIMARY KEY, location_type TEXT, location_name TEXT);
CREATE TABLE IF NOT EXISTS sales (ids INTEGER PRIMARY KEY, idu INTEGER, sale_date TEXT, zone_name TEXT,
  plot_name TEXT, crop_type TEXT, weight_kg REAL, price_per_kg REAL, buyer_name TEXT);
CREATE TABLE IF NOT EXISTS keywords (keyword TEXT PRIMARY KEY, response_text TEXT);
"""

ARGS = None
ROUTES = {}  # name under pyomapp/ -> (methods, function)


def route(name, methods=("POST",)):
    def register(fn):
        ROUTES[name] = (methods, fn)
        return fn
    return register


def ok(message, **extra):
    # Many callers read the reply as Map<String, String>, so every value is a string.
    return {"status": "success", "message": message, **{k: str(v) for k, v in extra.items()}}


def err(message, status="error"):
    return {"status": status, "message": message}


def today():
    return datetime.date.today()


def find_date(text):
    """The first y-m-d date in text (month and day may be unpadded), as yyyy-MM-dd, or None."""
    m = re.search(r"(\d{4})-(\d{1,2})-(\d{1,2})", text or "")
    if not m:
        return None
    try:
        return datetime.date(*map(int, m.groups())).isoformat()
    except ValueError:
        return None


def int_or_none(text):
    try:
        return int(str(text).strip())
    except (TypeError, ValueError):
        return None


def pw_hash(salt, password):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), salt.encode(), 100_000).hex()


def save_upload(part, name):
    """Writes an uploaded part to the uploads folder as name; returns False when it has no bytes."""
    if not part or not part["data"]:
        return False
    with open(os.path.join(ARGS.uploads, name), "wb") as out:
        out.write(part["data"])
    return True


def remove_upload(name):
    if name:
        path = os.path.join(ARGS.uploads, os.path.basename(name))
        if os.path.isfile(path):
            os.remove(path)


def ext_of(part):
    ext = os.path.splitext(part.get("filename") or "")[1].lower()
    return ext if ext in (".jpg", ".jpeg", ".png", ".webp", ".gif") else ".jpg"


# ---------------------------------------------------------------- users

def user_json(row, password):
    return {"idu": row["idu"], "fullname": row["fullname"], "farmname": row["farmname"], "photo": row["photo"],
            "phone": row["phone"], "username": row["username"], "password": password}


@route("login.php")
def login(db, f, files):
    row = db.execute("SELECT * FROM users WHERE username = ?", (f["username"],)).fetchone()
    if row is None or pw_hash(row["pw_salt"], f["password"]) != row["pw_hash"]:
        return err("ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง")
    return {"status": "success", "message": "เข้าสู่ระบบสำเร็จ", "user": user_json(row, f["password"])}


@route("register.php")
def register(db, f, files):
    if not f["username"].strip() or not f["password"]:
        return err("กรุณากรอกชื่อผู้ใช้และรหัสผ่าน")
    if db.execute("SELECT 1 FROM users WHERE username = ?", (f["username"],)).fetchone():
        return err("ชื่อผู้ใช้นี้ถูกใช้แล้ว")
    salt = secrets.token_hex(8)
    db.execute("INSERT INTO users (fullname, farmname, username, pw_salt, pw_hash, phone) VALUES (?,?,?,?,?,?)",
               (f["fullname"], f["farmname"], f["username"], salt, pw_hash(salt, f["password"]), f["phone"]))
    return ok("สมัครสมาชิกสำเร็จ")


def store_profile_photo(db, idu, part):
    """Saves a new profile picture under a fresh name (so cached images are not reused)."""
    old = db.execute("SELECT photo FROM users WHERE idu = ?", (idu,)).fetchone()
    if old is None or not part or not part["data"]:
        return None
    name = "profile_%d_%d%s" % (idu, time.time() * 1000, ext_of(part))
    save_upload(part, name)
    remove_upload(old["photo"])
    db.execute("UPDATE users SET photo = ? WHERE idu = ?", (name, idu))
    return name


@route("upload_profile.php")
def upload_profile(db, f, files):
    name = store_profile_photo(db, int(f["idu"]), files.get("image"))
    if name is None:
        return err("ไม่พบผู้ใช้หรือไม่มีรูปภาพ")
    return ok("อัปโหลดรูปโปรไฟล์สำเร็จ", photo=name)


@route("update_profile.php")
def update_profile(db, f, files):
    idu = int(f["idu"])
    row = db.execute("SELECT * FROM users WHERE idu = ?", (idu,)).fetchone()
    if row is None:
        return err("ไม่พบผู้ใช้")
    if db.execute("SELECT 1 FROM users WHERE username = ? AND idu <> ?", (f["username"], idu)).fetchone():
        return err("ชื่อผู้ใช้นี้ถูกใช้แล้ว")
    salt, hashed = row["pw_salt"], row["pw_hash"]
    if f.get("password"):
        salt = secrets.token_hex(8)
        hashed = pw_hash(salt, f["password"])
    db.execute("UPDATE users SET fullname = ?, farmname = ?, username = ?, phone = ?, pw_salt = ?, pw_hash = ? "
               "WHERE idu = ?", (f["fullname"], f["farmname"], f["username"], f["phone"], salt, hashed, idu))
    photo = store_profile_photo(db, idu, files.get("image")) or row["photo"] or ""
    return ok("บันทึกข้อมูลส่วนตัวสำเร็จ", photo=photo)


# ---------------------------------------------------------------- botany

def botany_fields(f):
    typeb = f["typeb"].strip()
    if typeb in CATEGORIES:
        typeb = str(CATEGORIES.index(typeb))
    return (f["nameb"], typeb, f.get("name1", ""), f.get("name2", ""), int_or_none(f.get("harvest_days")),
            f.get("season", ""))


def store_botany_image(db, idb, part):
    path = "uploads/plant_%d.jpg" % idb
    if save_upload(part, os.path.basename(path)):
        db.execute("UPDATE botany SET image_path = ? WHERE idb = ?", (path, idb))


@route("get_botany.php", ("GET",))
def get_botany(db, f, files):
    return [dict(r) for r in db.execute("SELECT idb, nameb, typeb, name1, name2, harvest_days, season, image_path "
                                        "FROM botany ORDER BY idb")]


@route("insert_botany.php")
def insert_botany(db, f, files):
    if not f["nameb"].strip():
        return err("กรุณากรอกชื่อพรรณไม้")
    cur = db.execute("INSERT INTO botany (idu, nameb, typeb, name1, name2, harvest_days, season) "
                     "VALUES (?,?,?,?,?,?,?)", (int(f["idu"]),) + botany_fields(f))
    store_botany_image(db, cur.lastrowid, files.get("image"))
    return ok("เพิ่มข้อมูลพรรณไม้สำเร็จ", idb=cur.lastrowid)


def botany_owner_check(db, f):
    row = db.execute("SELECT idu, image_path FROM botany WHERE idb = ?", (int(f["idb"]),)).fetchone()
    if row is None:
        return None, err("ไม่พบข้อมูลพรรณไม้")
    if row["idu"] != int(f["idu"]):
        return None, err("คุณไม่มีสิทธิ์แก้ไขหรือลบข้อมูลนี้", "access_denied")
    return row, None


@route("update_botany.php")
def update_botany(db, f, files):
    row, denied = botany_owner_check(db, f)
    if denied:
        return denied
    db.execute("UPDATE botany SET nameb = ?, typeb = ?, name1 = ?, name2 = ?, harvest_days = ?, season = ? "
               "WHERE idb = ?", botany_fields(f) + (int(f["idb"]),))
    store_botany_image(db, int(f["idb"]), files.get("image"))
    return ok("แก้ไขข้อมูลพรรณไม้สำเร็จ")


@route("delete_botany.php")
def delete_botany(db, f, files):
    row, denied = botany_owner_check(db, f)
    if denied:
        return denied
    db.execute("DELETE FROM botany WHERE idb = ?", (int(f["idb"]),))
    remove_upload(row["image_path"])
    return ok("ลบข้อมูลพรรณไม้สำเร็จ")


def compose_guide(b):
    """Plain stand-in for the AI writer: a care guide made from the botany record."""
    kind = CATEGORIES[int(b["typeb"])] if (b["typeb"] or "").isdigit() and int(b["typeb"]) < 6 else (b["typeb"] or "-")
    days = b["harvest_days"]
    lines = ["คู่มือการดูแล %s%s" % (b["nameb"], " (%s)" % b["name1"] if b["name1"] else ""),
             "ประเภท: %s" % kind,
             "ฤดูกาลที่เหมาะสม: %s" % (b["season"] or "ไม่ระบุ"),
             "ระยะเวลาถึงเก็บเกี่ยว: %s" % ("%d วันหลังออกดอก/ติดผล" % days if days else "ไม่ระบุ"),
             "- รดน้ำสม่ำเสมอตามสภาพอากาศ เลี่ยงน้ำขังโคนต้น",
             "- ใส่ปุ๋ยตามระยะการเจริญเติบโตของ%s" % kind,
             "- ตรวจโรคและแมลงเป็นประจำ ตัดแต่งกิ่งที่เป็นโรคออก"]
    return "\n".join(lines)


@route("get_ai_guide.php", ("GET",))
def get_ai_guide(db, f, files):
    b = db.execute("SELECT * FROM botany WHERE idb = ?", (int(f["idb"]),)).fetchone()
    if b is None:
        return err("ไม่พบข้อมูลพรรณไม้")
    return {"status": "success", "care_guide": b["care_guide"] or compose_guide(b)}


@route("update_ai_guide.php")
def update_ai_guide(db, f, files):
    cur = db.execute("UPDATE botany SET care_guide = ? WHERE idb = ?", (f["care_guide"], int(f["idb"])))
    return ok("บันทึกคู่มือการดูแลสำเร็จ") if cur.rowcount else err("ไม่พบข้อมูลพรรณไม้")


@route("delete_ai_guide.php")
def delete_ai_guide(db, f, files):
    db.execute("UPDATE botany SET care_guide = NULL WHERE idb = ?", (int(f["idb"]),))
    return ok("ลบคู่มือการดูแลบนเซิร์ฟเวอร์สำเร็จ")


@route("bulk_sync_ai_responses.php")
def bulk_sync_ai_responses(db, f, files):
    count = 0
    for item in json.loads(f["sync_list"]):
        idb = int_or_none(item.get("plant"))
        if idb is not None and item.get("answer"):
            count += db.execute("UPDATE botany SET care_guide = ? WHERE idb = ?", (item["answer"], idb)).rowcount
    return ok("ซิงค์คำตอบ AI ขึ้นเซิร์ฟเวอร์สำเร็จ %d รายการ" % count, count=count)


# ---------------------------------------------------------------- trees

PLANT_SQL = ("SELECT p.idp, p.idb, COALESCE(b.nameb, '') AS nameb, COALESCE(p.plant_date, '') AS plant_date, "
             "p.zones, p.plots, p.status, p.last_photo_date, b.harvest_days, p.latitude, p.longitude "
             "FROM plants p LEFT JOIN botany b ON b.idb = p.idb ")


@route("get_all_plants.php", ("GET",))
def get_all_plants(db, f, files):
    return [dict(r) for r in db.execute(PLANT_SQL + "ORDER BY p.idp")]


@route("get_plants_by_botany.php", ("GET",))
def get_plants_by_botany(db, f, files):
    return [dict(r) for r in db.execute(PLANT_SQL + "WHERE p.idb = ? ORDER BY p.idp", (int(f["idb"]),))]


@route("get_bulk_preview.php", ("GET",))
def get_bulk_preview(db, f, files):
    return [dict(r) for r in db.execute(PLANT_SQL + "WHERE p.zones = ? AND p.plots = ? ORDER BY p.idp",
                                        (f["zone"], f["plot"]))]


@route("get_plant_detail.php", ("GET",))
def get_plant_detail(db, f, files):
    row = db.execute(PLANT_SQL + "WHERE p.idp = ?", (int(f["idp"]),)).fetchone()
    return dict(row) if row else err("ไม่พบข้อมูลต้นไม้")


@route("get_plants.php", ("GET",))
def get_plants(db, f, files):
    return [dict(r) for r in db.execute("SELECT p.idp, COALESCE(b.nameb, '') AS plant_name, p.zones FROM plants p "
                                        "LEFT JOIN botany b ON b.idb = p.idb ORDER BY p.idp")]


def plant_values(f):
    return (f["zones"], f["plots"], float(f["latitude"]), float(f["longitude"]), f["status"])


@route("insert_plant.php")
def insert_plant(db, f, files):
    if db.execute("SELECT 1 FROM botany WHERE idb = ?", (int(f["idb"]),)).fetchone() is None:
        return err("ไม่พบข้อมูลพรรณไม้")
    date = find_date(f.get("plant_date")) or today().isoformat()
    cur = db.execute("INSERT INTO plants (idb, idu, plant_date, zones, plots, latitude, longitude, status) "
                     "VALUES (?,?,?,?,?,?,?,?)", (int(f["idb"]), int(f["idu"]), date) + plant_values(f))
    return ok("ลงทะเบียนต้นไม้สำเร็จ", idp=cur.lastrowid)


@route("update_plant.php")
def update_plant(db, f, files):
    idp = int(f["idp"])
    cur = db.execute("UPDATE plants SET zones = ?, plots = ?, latitude = ?, longitude = ?, status = ? WHERE idp = ?",
                     plant_values(f) + (idp,))
    if not cur.rowcount:
        return err("ไม่พบข้อมูลต้นไม้")
    date = find_date(f.get("plant_date"))
    if date:
        db.execute("UPDATE plants SET plant_date = ? WHERE idp = ?", (date, idp))
    return ok("แก้ไขข้อมูลต้นไม้สำเร็จ")


@route("delete_plant.php")
def delete_plant(db, f, files):
    idp = int(f["idp"])
    for (path,) in db.execute("SELECT photo_path FROM photos WHERE idp = ?", (idp,)).fetchall():
        remove_upload(path)
    for table in ("photos", "activities", "plants"):
        db.execute("DELETE FROM %s WHERE idp = ?" % table, (idp,))
    return ok("ลบต้นไม้สำเร็จ")


@route("update_plant_status.php")
def update_plant_status(db, f, files):
    idp = int(f["idp"])
    cur = db.execute("UPDATE plants SET status = ? WHERE idp = ?", (f["status"], idp))
    if not cur.rowcount:
        return err("ไม่พบข้อมูลต้นไม้")
    # Only a plant_date that is a date counts; other text (e.g. a label before the date) is ignored.
    text = (f.get("plant_date") or "").strip()
    date = find_date(text) if re.fullmatch(r"\d{4}-\d{1,2}-\d{1,2}", text) else None
    if date:
        db.execute("UPDATE plants SET last_photo_date = ? WHERE idp = ?", (date, idp))
    return ok("บันทึกสถานะสำเร็จ")


@route("get_plant_statuses.php", ("GET",))
def get_plant_statuses(db, f, files):
    return [r[0] for r in db.execute("SELECT name FROM statuses ORDER BY rowid")]


@route("manage_status.php")
def manage_status(db, f, files):
    action, name, old = f["action"], f.get("status_name", "").strip(), f.get("old_status_name", "")
    exists = db.execute("SELECT 1 FROM statuses WHERE name = ?", (name,)).fetchone() is not None
    if action == "add":
        if not name or exists:
            return {"success": False, "message": "ชื่อสถานะว่างหรือมีอยู่แล้ว"}
        db.execute("INSERT INTO statuses (name) VALUES (?)", (name,))
        return {"success": True, "message": "เพิ่มสถานะสำเร็จ"}
    if action == "edit":
        if not name or exists:
            return {"success": False, "message": "ชื่อสถานะว่างหรือมีอยู่แล้ว"}
        if not db.execute("UPDATE statuses SET name = ? WHERE name = ?", (name, old)).rowcount:
            return {"success": False, "message": "ไม่พบสถานะเดิม"}
        db.execute("UPDATE plants SET status = ? WHERE status = ?", (name, old))
        return {"success": True, "message": "แก้ไขสถานะสำเร็จ"}
    if action == "delete":
        if not db.execute("DELETE FROM statuses WHERE name = ?", (old,)).rowcount:
            return {"success": False, "message": "ไม่พบสถานะ"}
        return {"success": True, "message": "ลบสถานะสำเร็จ"}
    return {"success": False, "message": "ไม่รู้จักคำสั่ง " + action}


# ---------------------------------------------------------------- photo log

def mark_flowering(db, idp, note, date):
    db.execute("UPDATE plants SET last_photo_date = ? WHERE idp = ?", (date, idp))
    if note == FLOWERING:
        db.execute("UPDATE plants SET status = ? WHERE idp = ?", (note, idp))


@route("upload_plant_log.php")
def upload_plant_log(db, f, files):
    idp, part = int(f["idp"]), files.get("image")
    if db.execute("SELECT 1 FROM plants WHERE idp = ?", (idp,)).fetchone() is None:
        return err("ไม่พบข้อมูลต้นไม้")
    if not part or not part["data"]:
        return err("ไม่มีไฟล์รูปภาพ")
    date = find_date(f.get("record_date")) or today().isoformat()
    cur = db.execute("INSERT INTO photos (idp, idu, note, record_date) VALUES (?,?,?,?)",
                     (idp, int_or_none(f.get("idu")), f.get("note", ""), date))
    path = "uploads/log_%d%s" % (cur.lastrowid, ext_of(part))
    save_upload(part, os.path.basename(path))
    db.execute("UPDATE photos SET photo_path = ? WHERE id_photo = ?", (path, cur.lastrowid))
    if f.get("note") == FLOWERING:
        mark_flowering(db, idp, FLOWERING, date)
    return ok("อัปโหลดรูปภาพสำเร็จ", photo_path=path)


@route("get_plant_photos.php", ("GET",))
def get_plant_photos(db, f, files):
    return [dict(r) for r in db.execute("SELECT id_photo, idp, photo_path, record_date FROM photos WHERE idp = ? "
                                        "ORDER BY record_date DESC, id_photo DESC", (int(f["idp"]),))]


@route("delete_plant_log.php")
def delete_plant_log(db, f, files):
    row = db.execute("SELECT photo_path FROM photos WHERE id_photo = ?", (int(f["id_photo"]),)).fetchone()
    if row is None:
        return err("ไม่พบรูปภาพ")
    db.execute("DELETE FROM photos WHERE id_photo = ?", (int(f["id_photo"]),))
    remove_upload(row["photo_path"])
    return ok("ลบรูปภาพสำเร็จ")


@route("update_plant_photo_date.php")
def update_plant_photo_date(db, f, files):
    row = db.execute("SELECT idp FROM photos WHERE id_photo = ?", (int(f["id_photo"]),)).fetchone()
    date = find_date(f["record_date"])
    if row is None or date is None:
        return err("ไม่พบรูปภาพหรือวันที่ไม่ถูกต้อง")
    db.execute("UPDATE photos SET record_date = ?, note = ? WHERE id_photo = ?", (date, f["note"], int(f["id_photo"])))
    mark_flowering(db, row["idp"], f["note"], date)
    return ok("แก้ไขวันที่สำเร็จ")


@route("get_harvest_data.php", ("GET",))
def get_harvest_data(db, f, files):
    rows, now = [], today()
    for r in db.execute("SELECT p.idp, p.plots, b.nameb, b.harvest_days, p.last_photo_date FROM plants p "
                        "JOIN botany b ON b.idb = p.idb WHERE b.harvest_days > 0 AND p.last_photo_date IS NOT NULL"):
        start = find_date(r["last_photo_date"])
        if start is None:
            continue
        start = datetime.date.fromisoformat(start)
        harvest = start + datetime.timedelta(days=r["harvest_days"])
        percent = round((now - start).days * 100 / r["harvest_days"])
        rows.append({"idp": r["idp"], "nameb": r["plots"], "plant_name": r["nameb"],
                     "harvest_date": harvest.isoformat(), "days_left": (harvest - now).days,
                     "percent": max(0, min(100, percent))})
    return sorted(rows, key=lambda x: (x["days_left"], x["idp"]))


# ---------------------------------------------------------------- care activities

@route("get_activities.php", ("GET",))
def get_activities(db, f, files):
    return [dict(r) for r in db.execute("SELECT ida, idp, activity_type, details, activity_date, recorded_at "
                                        "FROM activities WHERE idp = ? ORDER BY activity_date DESC, ida DESC",
                                        (int(f["idp"]),))]


def activity_date(f, key="activity_date"):
    date = find_date(f[key])
    if date is None:
        raise ValueError("วันที่ไม่ถูกต้อง: " + f[key])
    return date


def now_text():
    return datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")


@route("add_activity.php")
def add_activity(db, f, files):
    if db.execute("SELECT 1 FROM plants WHERE idp = ?", (int(f["idp"]),)).fetchone() is None:
        return err("ไม่พบข้อมูลต้นไม้")
    db.execute("INSERT INTO activities (idp, activity_type, details, activity_date, recorded_at) VALUES (?,?,?,?,?)",
               (int(f["idp"]), f["activity_type"], f.get("details", ""), activity_date(f), now_text()))
    return ok("บันทึกกิจกรรมสำเร็จ")


@route("update_activity.php")
def update_activity(db, f, files):
    cur = db.execute("UPDATE activities SET activity_type = ?, details = ?, activity_date = ? WHERE ida = ?",
                     (f["activity_type"], f.get("details", ""), activity_date(f), int(f["ida"])))
    return ok("แก้ไขกิจกรรมสำเร็จ") if cur.rowcount else err("ไม่พบกิจกรรม")


@route("delete_activity.php")
def delete_activity(db, f, files):
    cur = db.execute("DELETE FROM activities WHERE ida = ?", (int(f["ida"]),))
    return ok("ลบกิจกรรมสำเร็จ") if cur.rowcount else err("ไม่พบกิจกรรม")


@route("bulk_add_activity.php")
def bulk_add_activity(db, f, files):
    trees = db.execute("SELECT idp FROM plants WHERE zones = ? AND plots = ?", (f["zone"], f["plot"])).fetchall()
    if not trees:
        return err("ไม่พบต้นไม้ในโซนและแปลงนี้")
    date, stamp = activity_date(f), now_text()
    db.executemany("INSERT INTO activities (idp, activity_type, details, activity_date, recorded_at) VALUES (?,?,?,?,?)",
                   [(t["idp"], f["activity_type"], f.get("details", ""), date, stamp) for t in trees])
    return ok("บันทึกกิจกรรมให้ต้นไม้ %d ต้นสำเร็จ" % len(trees), count=len(trees))


@route("get_bulk_history.php", ("GET",))
def get_bulk_history(db, f, files):
    return [dict(r) for r in db.execute(
        "SELECT a.activity_date, a.activity_type, p.zones, p.plots, COUNT(DISTINCT a.idp) AS total_plants, "
        "MAX(a.details) AS details FROM activities a JOIN plants p ON p.idp = a.idp "
        "GROUP BY a.activity_date, a.activity_type, p.zones, p.plots "
        "ORDER BY a.activity_date DESC, a.activity_type, p.zones, p.plots")]


MATCH_SQL = ("activity_type = ? AND activity_date = ? AND idp IN "
             "(SELECT idp FROM plants WHERE zones = ? AND plots = ?)")


@route("bulk_update_by_criteria.php")
def bulk_update_by_criteria(db, f, files):
    cur = db.execute("UPDATE activities SET activity_type = ?, activity_date = ?, details = ? WHERE " + MATCH_SQL,
                     (f["new_activity_type"], activity_date(f, "new_activity_date"), f.get("new_details", ""),
                      f["old_activity_type"], activity_date(f, "old_activity_date"), f["zone"], f["plot"]))
    return ok("แก้ไขกิจกรรม %d รายการสำเร็จ" % cur.rowcount, count=cur.rowcount)


@route("bulk_delete_by_criteria.php")
def bulk_delete_by_criteria(db, f, files):
    cur = db.execute("DELETE FROM activities WHERE " + MATCH_SQL,
                     (f["activity_type"], activity_date(f), f["zone"], f["plot"]))
    return ok("ลบกิจกรรม %d รายการสำเร็จ" % cur.rowcount, count=cur.rowcount)


# ---------------------------------------------------------------- places

@route("manage_locations.php", ("GET", "POST"))
def manage_locations(db, f, files):
    action = f.get("action")
    if action == "list":
        return [dict(r) for r in db.execute("SELECT id, location_type, location_name FROM locations "
                                            "ORDER BY location_type DESC, location_name")]
    if action == "add":
        if f["type"] not in ("zone", "plot") or not f["name"].strip():
            return err("ประเภทหรือชื่อไม่ถูกต้อง")
        db.execute("INSERT INTO locations (location_type, location_name) VALUES (?, ?)", (f["type"], f["name"].strip()))
        return ok("เพิ่มข้อมูลสำเร็จ")
    if action == "delete":
        cur = db.execute("DELETE FROM locations WHERE id = ?", (int(f["id"]),))
        return ok("ลบข้อมูลสำเร็จ") if cur.rowcount else err("ไม่พบข้อมูล")
    return err("ไม่รู้จักคำสั่ง")


@route("get_farm_locations.php", ("GET",))
def get_farm_locations(db, f, files):
    names = lambda t: [r[0] for r in db.execute(
        "SELECT location_name FROM locations WHERE location_type = ? ORDER BY location_name", (t,))]
    return {"zones": names("zone"), "plots": names("plot")}


# ---------------------------------------------------------------- sales and money

def sale_values(f):
    return (find_date(f["sale_date"]) or f["sale_date"], f["zone_name"], f["plot_name"], f["crop_type"],
            float(f["weight_kg"]), float(f["price_per_kg"]), f.get("buyer_name", ""))


@route("insert_harvest_sale.php")
def insert_harvest_sale(db, f, files):
    db.execute("INSERT INTO sales (idu, sale_date, zone_name, plot_name, crop_type, weight_kg, price_per_kg, buyer_name) "
               "VALUES (?,?,?,?,?,?,?,?)", (int(f["idu"]),) + sale_values(f))
    return ok("บันทึกการขายสำเร็จ")


@route("update_harvest_sale.php")
def update_harvest_sale(db, f, files):
    cur = db.execute("UPDATE sales SET sale_date = ?, zone_name = ?, plot_name = ?, crop_type = ?, weight_kg = ?, "
                     "price_per_kg = ?, buyer_name = ? WHERE ids = ?", sale_values(f) + (int(f["ids"]),))
    return ok("แก้ไขรายการขายสำเร็จ") if cur.rowcount else err("ไม่พบรายการขาย")


@route("delete_harvest_sale.php")
def delete_harvest_sale(db, f, files):
    cur = db.execute("DELETE FROM sales WHERE ids = ?", (int(f["ids"]),))
    return ok("ลบรายการขายสำเร็จ") if cur.rowcount else err("ไม่พบรายการขาย")


@route("get_sales_history.php", ("GET",))
def get_sales_history(db, f, files):
    return [dict(r) for r in db.execute(
        "SELECT ids, zone_name, plot_name, crop_type, sale_date, weight_kg, price_per_kg, "
        "ROUND(weight_kg * price_per_kg, 2) AS total_revenue, buyer_name FROM sales ORDER BY sale_date DESC, ids DESC")]


@route("get_farm_finance_summary.php", ("GET",))
def get_farm_finance_summary(db, f, files):
    month, zones = today().strftime("%Y-%m"), {}
    with open(ARGS.costs, newline="", encoding="utf-8") as src:
        for row in csv.DictReader(line for line in src if not line.startswith("#")):
            if (find_date(row["date"]) or "").startswith(month):
                zones[row["zone"]] = zones.get(row["zone"], 0.0) + float(row["amount"])
    return {"total_monthly_cost": round(sum(zones.values()), 2),
            "zone_costs": [{"zones": z, "total_cost": round(c, 2)} for z, c in sorted(zones.items())]}


# ---------------------------------------------------------------- chatbot, updates

@route("manage_keywords.php")
def manage_keywords(db, f, files):
    action = f.get("action", "list")
    if action == "list":
        data = [dict(r) for r in db.execute("SELECT keyword, response_text FROM keywords ORDER BY keyword")]
        return {"status": "success", "message": "พบ %d รายการ" % len(data), "data": data}
    keyword = f.get("keyword", "").strip()
    if not keyword:
        return err("กรุณาระบุคีย์เวิร์ด")
    if action == "add":
        db.execute("INSERT INTO keywords (keyword, response_text) VALUES (?, ?) "
                   "ON CONFLICT(keyword) DO UPDATE SET response_text = excluded.response_text",
                   (keyword, f.get("response_text", "")))
        return ok("บันทึกคีย์เวิร์ดสำเร็จ")
    if action == "delete":
        cur = db.execute("DELETE FROM keywords WHERE keyword = ?", (keyword,))
        return ok("ลบคีย์เวิร์ดสำเร็จ") if cur.rowcount else err("ไม่พบคีย์เวิร์ด")
    return err("ไม่รู้จักคำสั่ง")


@route("check_update.php", ("GET",))
def check_update(db, f, files):
    version = int_or_none(f.get("version")) or 0
    available = ARGS.latest_version > version
    message = ("มีพยอมแอพเวอร์ชันใหม่ (%d) พร้อมให้ดาวน์โหลดแล้ว" % ARGS.latest_version if available
               else "คุณใช้เวอร์ชันล่าสุดแล้ว")
    return {"update_available": available, "message": message, "download_url": ARGS.download_url}


def weather(query):
    cond = {"temperature": ARGS.temperature, "humidity": ARGS.humidity, "rain": ARGS.rain,
            "weather_code": ARGS.weather_code}
    if ARGS.weather_file and os.path.isfile(ARGS.weather_file):
        with open(ARGS.weather_file, encoding="utf-8") as src:
            cond.update(json.load(src))
    return {"latitude": float(query.get("latitude", 0)), "longitude": float(query.get("longitude", 0)),
            "current": {"time": datetime.datetime.now().strftime("%Y-%m-%dT%H:%M"),
                        "temperature_2m": float(cond["temperature"]), "relative_humidity_2m": round(float(cond["humidity"])),
                        "rain": float(cond["rain"]), "weather_code": int(cond["weather_code"])}}


# ---------------------------------------------------------------- HTTP

def parse_multipart(body, content_type):
    """Returns (fields, files) of a multipart/form-data body; files map to {filename, data}."""
    boundary = re.search(r'boundary="?([^";]+)"?', content_type).group(1).encode()
    fields, files = {}, {}
    for part in body.split(b"--" + boundary)[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part[2:].partition(b"\r\n\r\n")
        if data.endswith(b"\r\n"):
            data = data[:-2]
        disposition = next((line for line in head.decode("utf-8", "replace").split("\r\n")
                            if line.lower().startswith("content-disposition")), "")
        name = re.search(r'\bname="([^"]*)"', disposition)
        filename = re.search(r'\bfilename="([^"]*)"', disposition)
        if not name:
            continue
        if filename:
            files[name.group(1)] = {"filename": filename.group(1), "data": data}
        else:
            fields[name.group(1)] = data.decode("utf-8")
    return fields, files


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, body, content_type="application/json; charset=utf-8"):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, obj, code=200):
        self.send(code, json.dumps(obj, ensure_ascii=False).encode("utf-8"))

    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")

    def answer(self, method):
        url = urlsplit(self.path.encode("latin-1").decode("utf-8", "replace"))  # raw UTF-8 in the URL
        path = url.path.lstrip("/")
        query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        if path == "v1/forecast" and method == "GET":
            return self.send_json(weather(query))
        if path.startswith("pyomapp/uploads/") and method == "GET":
            return self.serve_upload(path[len("pyomapp/uploads/"):])
        name = path[len("pyomapp/"):] if path.startswith("pyomapp/") else None
        if name == "pyomapp/manage_keywords.php":  # ApiService's own path adds a second pyomapp/
            name = "manage_keywords.php"
        if name not in ROUTES:
            return self.send_json(err("ไม่พบ " + path), 404)
        methods, fn = ROUTES[name]
        if method not in methods:
            return self.send_json(err("ใช้ %s กับ %s ไม่ได้" % (method, name)), 405)
        fields, files = dict(query), {}
        ctype = self.headers.get("Content-Type", "")
        if ctype.startswith("multipart/form-data"):
            parts, files = parse_multipart(body, ctype)
            fields.update(parts)
        elif body:
            fields.update({k: v[-1] for k, v in parse_qs(body.decode("utf-8"), keep_blank_values=True).items()})
        db = sqlite3.connect(ARGS.db)
        db.row_factory = sqlite3.Row
        try:
            with db:
                result = fn(db, fields, files)
        except KeyError as missing:
            result = err("ข้อมูลไม่ครบ: %s" % missing.args[0])
        except (ValueError, TypeError) as bad:
            result = err("ข้อมูลไม่ถูกต้อง: %s" % bad)
        finally:
            db.close()
        self.send_json(result)

    def serve_upload(self, name):
        path = os.path.join(ARGS.uploads, os.path.basename(name))
        if name != os.path.basename(name) or not os.path.isfile(path):
            return self.send_json(err("ไม่พบไฟล์"), 404)
        with open(path, "rb") as src:
            self.send(200, src.read(), mimetypes.guess_type(path)[0] or "application/octet-stream")


def main():
    global ARGS
    p = argparse.ArgumentParser(description="Stand-in farm backend and weather service")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=8080)
    p.add_argument("--db", default=os.path.join(HERE, "data", "farm.db"))
    p.add_argument("--uploads", default=os.path.join(HERE, "data", "uploads"))
    p.add_argument("--costs", default=os.path.join(HERE, "costs.csv"), help="CSV of date,zone,amount")
    p.add_argument("--latest-version", type=int, default=1, help="version code check_update offers")
    p.add_argument("--download-url", help="where check_update points (default: this server's portal page)")
    p.add_argument("--temperature", type=float, default=30.0)
    p.add_argument("--humidity", type=float, default=60)
    p.add_argument("--rain", type=float, default=0.0)
    p.add_argument("--weather-code", type=int, default=1)
    p.add_argument("--weather-file", help="JSON {temperature, humidity, rain, weather_code}, read on each call")
    ARGS = p.parse_args()
    ARGS.download_url = ARGS.download_url or "http://%s:%d/pyomapp/index.php" % (ARGS.host, ARGS.port)
    os.makedirs(ARGS.uploads, exist_ok=True)
    os.makedirs(os.path.dirname(os.path.abspath(ARGS.db)), exist_ok=True)
    with sqlite3.connect(ARGS.db) as db:
        new = db.execute("SELECT 1 FROM sqlite_master WHERE name = 'statuses'").fetchone() is None
        db.executescript(SCHEMA)
        if new:
            db.executemany("INSERT INTO statuses (name) VALUES (?)", [(s,) for s in FIRST_STATUSES])
    print("farm stand-in on http://%s:%d/ (db %s)" % (ARGS.host, ARGS.port, ARGS.db), flush=True)
    ThreadingHTTPServer((ARGS.host, ARGS.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
