#!/usr/bin/env python3
"""Stand-in for a Consul agent: the part of its HTTP API that the starter's consul-api client calls.

It replaces the real agent, which can't be had here. Services live in memory only:
  PUT /v1/agent/service/register          stores the service of the JSON body
  GET /v1/agent/services                  answers the stored services, keyed by id
  PUT /v1/agent/service/deregister/{id}   removes one, as the agent does when its check stays critical
It runs no health checks. Usage: python3 stubs/consul_agent.py [port]   (default 8500)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

services = {}


class Agent(BaseHTTPRequestHandler):
    def answer(self, status, body=b""):
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path.split("?")[0] == "/v1/agent/services":
            self.answer(200, json.dumps(services).encode())
        else:
            self.answer(404)

    def do_PUT(self):
        path = self.path.split("?")[0]
        if path == "/v1/agent/service/register":
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            if not body.get("Name"):
                return self.answer(400, b"Missing service name")
            sid = body.get("ID") or body["Name"]
            services[sid] = {"ID": sid, "Service": body["Name"], "Tags": body.get("Tags") or [],
                             "Address": body.get("Address", ""), "Meta": body.get("Meta") or {},
                             "Port": body.get("Port", 0), "Check": body.get("Check")}
            self.answer(200)
        elif path.startswith("/v1/agent/service/deregister/"):
            sid = path[len("/v1/agent/service/deregister/"):]
            if services.pop(sid, None) is None:
                return self.answer(404, b"Unknown service ID")
            self.answer(200)
        else:
            self.answer(404)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8500
    ThreadingHTTPServer(("127.0.0.1", port), Agent).serve_forever()
