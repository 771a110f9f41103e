#!/usr/bin/env python3
"""Stand-in for the app's server (the real one can't be had here), for this machine only:
python3 stubs/server/server.py [port] (8765 by default), listening on 127.0.0.1.

It works from data.json beside it: the packages with their prices, daily file limits, sizes and durations,
the single purchase, the accounts with their tokens and memberships, and the devices' earlier file uses.
Everything else is kept in memory while it runs: the orders, and each file use that getCount records.

  GET  /package/list?token&channel&package    the packages, expdate = today + the package's days
  GET  /package/single?token                  the single purchase
  POST /order/buy  pack_id, num, paytype, ... an order: its number, amount = price x num, and pay parameters;
                                              WeChat's as JSON text (package "Sign=WXPay"), Alipay's order string.
                                              No order is ever marked paid here.
  GET  /file/count?imei&add&total&today&vip   the device's file count. add "1" records one use first;
                                              vip "1" counts the files processed as a member, else the free ones;
                                              today "1" counts today's only, total "1" (or neither) all of them.
  GET  /user/my?token                         the account; an unknown or empty token is a guest (code 401)
  GET  /user/login?mobile                     the sign-in stand-in: the token of the account with this mobile
"""
import datetime, decimal, hashlib, itertools, json, os, sys, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse, urlencode

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8"))
TODAY = datetime.date.today
USES = {imei: [{"date": TODAY() - datetime.timedelta(days=use["days_ago"]), "vip": use["vip"]} for use in uses]
        for imei, uses in DATA["devices"].items()}
ORDERS, ORDER_SEQUENCE, LOCK = [], itertools.count(1), threading.Lock()


def package(pack_id):
    return next((p for p in DATA["packages"] if p["id"] == pack_id), None)


def package_list(q):
    fields = ("id", "name", "money", "file_limit_num", "file_maxsize", "exptime_text", "batch_process", "recommend", "include")
    data = [dict({k: p[k] for k in fields}, expdate=str(TODAY() + datetime.timedelta(days=p["days"])), ischeck=False)
            for p in DATA["packages"]]
    return {"code": 1, "msg": "ok", "data": data}


def single(q):
    return {"code": 1, "msg": "ok", "data": DATA["single"]}


def sign(params):
    text = "&".join(f"{k}={params[k]}" for k in sorted(params)) + "&key=" + DATA["wechat"]["key"]
    return hashlib.md5(text.encode()).hexdigest().upper()


def buy(q):
    item = package(q.get("pack_id", "")) or (DATA["single"] if q.get("pack_id") == DATA["single"]["id"] else None)
    if item is None:
        return {"code": 0, "msg": "套餐不存在"}
    if not q.get("num", "").isdigit() or int(q["num"]) < 1:
        return {"code": 0, "msg": "购买份数有误"}
    if q.get("paytype") not in ("wechat", "alipay"):
        return {"code": 0, "msg": "不支持的支付方式"}
    amount = (decimal.Decimal(item.get("money") or item.get("price")) * int(q["num"])).quantize(decimal.Decimal("0.01"))
    with LOCK:
        number = time.strftime("%Y%m%d%H%M%S") + "%04d" % next(ORDER_SEQUENCE)
        ORDERS.append({"number": number, "pack_id": item["id"], "num": int(q["num"]), "amount": str(amount),
                       "paytype": q["paytype"], "status": "unpaid"})
    if q["paytype"] == "wechat":
        params = {"appid": DATA["wechat"]["appid"], "partnerid": DATA["wechat"]["partnerid"], "prepayid": "wx" + number,
                  "package": "Sign=WXPay", "noncestr": uuid.uuid4().hex, "timestamp": str(int(time.time()))}
        return {"code": 1, "msg": "ok", "data": json.dumps(dict(params, sign=sign(params)))}
    content = json.dumps({"out_trade_no": number, "total_amount": str(amount), "subject": item["name"]}, ensure_ascii=False)
    params = {"app_id": DATA["alipay"]["app_id"], "biz_content": content, "charset": "utf-8",
              "method": "alipay.trade.app.pay", "timestamp": time.strftime("%Y-%m-%d %H:%M:%S")}
    return {"code": 1, "msg": "ok", "data": urlencode(params) + "&sign=" + sign(params)}


def count(q):
    if not q.get("imei"):
        return {"code": 0, "msg": "缺少设备号"}
    vip = q.get("vip") == "1"
    with LOCK:
        uses = USES.setdefault(q["imei"], [])
        if q.get("add") == "1":
            uses.append({"date": TODAY(), "vip": vip})
        n = sum(1 for u in uses if u["vip"] == vip and (q.get("today") != "1" or u["date"] == TODAY()))
    return {"code": 1, "msg": "ok", "data": n}


def account(q, key):
    return next((a for a in DATA["accounts"] if q.get(key) and a[key] == q[key]), None)


def my(q):
    user = account(q, "token")
    if user is None:
        return {"code": 401, "msg": "请先登录"}
    item, expires = package(user["package"]), TODAY() + datetime.timedelta(days=user["days_left"])
    vip = None
    if item:
        vip = {"name": item["name"], "exptime": str(int(time.mktime(expires.timetuple()))),
               "package_auth": {"file_maxsize": item["file_maxsize"], "file_limit_num": item["file_limit_num"],
                                "have_watermark": "0", "table_merge": "1", "batch_process": item["batch_process"]}}
    data = {"isvip": "1" if item and expires >= TODAY() else "0", "vip_type": user["vip_type"], "user_id": user["user_id"],
            "vip_times": user["vip_times"], "free_times": "0", "nickname": user["nickname"], "avatar": "",
            "mobile": user["mobile"], "have_singleday_package": "0", "vip": vip}
    return {"code": 1, "msg": "ok", "data": data}


def login(q):
    user = account(q, "mobile")
    return {"code": 1, "msg": "ok", "data": {"token": user["token"]}} if user else {"code": 0, "msg": "该手机号未注册"}


ROUTES = {"/package/list": package_list, "/package/single": single, "/order/buy": buy, "/file/count": count,
          "/user/my": my, "/user/login": login}


class Handler(BaseHTTPRequestHandler):
    def answer(self, body):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query + "&" + body, keep_blank_values=True).items()}
        route = ROUTES.get(url.path)
        payload = json.dumps(route(query) if route else {"code": 404, "msg": "not found"}, ensure_ascii=False).encode()
        self.send_response(200 if route else 404)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def do_GET(self):
        self.answer("")

    def do_POST(self):
        self.answer(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler).serve_forever()
