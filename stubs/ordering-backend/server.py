"""Stand-in for the ordering backend that com.dorrifen.sdk.modules.MenuCoreModule calls, which can't be had.

Serves only the module's calls, over HTTP on this machine, for one account:
  PUT  /user/phone  {"phone_number": "...", "verify": bool} -> {"phone_number": "...", "code_sent": bool}
       checks the number (7 to 15 digits, optional "+", separators dropped) and keeps it: with "verify" a new
       number is kept pending and a code is made for it (printed here); otherwise, or when it already is the
       account's number, the account's number is updated directly. 400 for an invalid number, 401 after logout.
  POST /logout -> {} ends the account's session.
Errors carry the module's error body: {"code": ..., "info_message": {"title": ..., "body": ...}}.
Run: python3 stubs/ordering-backend/server.py [port]   (default 8517, the app's string dorrifen_base_url)
"""
import json
import random
import re
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PHONE = re.compile(r"\+?[0-9]{7,15}")
account = {"logged_in": True, "phone": None, "pending": None, "code": None}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read(self):
        return json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")

    def do_PUT(self):
        if self.path != "/user/phone":
            return self.answer(404, {"code": 404})
        if not account["logged_in"]:
            return self.answer(401, {"code": 401})
        try:
            request = self.read()
        except ValueError:
            return self.answer(400, {"code": 400})
        phone = re.sub(r"[\s().-]", "", str(request.get("phone_number", "")))
        if not PHONE.fullmatch(phone):
            return self.answer(400, {"code": 400, "info_message": {"title": "Invalid phone number", "body": phone}})
        code_sent = bool(request.get("verify")) and phone != account["phone"]
        if code_sent:
            account["pending"], account["code"] = phone, "%06d" % random.randrange(10 ** 6)
            print("verification code for %s: %s" % (phone, account["code"]), flush=True)
        else:
            account["phone"] = phone
        self.answer(200, {"phone_number": phone, "code_sent": code_sent})

    def do_POST(self):
        if self.path != "/logout":
            return self.answer(404, {"code": 404})
        account.update(logged_in=False, pending=None, code=None)
        self.answer(200, {})


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8517), Handler).serve_forever()
