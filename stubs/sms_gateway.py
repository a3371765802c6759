#!/usr/bin/env python3
"""Stand-in for the SMS gateway at smsUrl: an HTTP server on 127.0.0.1 that logs each form posted
to it (apikey, number, message, customid) and answers 200.

    python3 stubs/sms_gateway.py [PORT]     (default 8025)
"""
import sys, time
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs


class Gateway(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        form = {key: values[0] for key, values in parse_qs(body, keep_blank_values=True).items()}
        print("%s sms %s %s" % (time.strftime("%H:%M:%S"), self.path, form), flush=True)
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.end_headers()
        self.wfile.write(b"OK")

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8025), Gateway).serve_forever()
