#!/usr/bin/env python3
"""Stand-in for the outside web, which no machine here reaches: an HTTP proxy that answers every GET itself.

Point the JVM at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT; it answers 200 with a
small page naming the URL asked for. Usage: python3 stubs/outside_web.py [port]   (default 3128)
"""
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Outside(BaseHTTPRequestHandler):
    def do_GET(self):
        body = ("<html><body>answered for %s</body></html>" % self.path).encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/html")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 3128
    ThreadingHTTPServer(("127.0.0.1", port), Outside).serve_forever()
