#!/usr/bin/env python3
"""SUSTITUTO del servicio de puentes de Tor (Moat, `/moat/circumvention/settings`).

Atiende en 127.0.0.1 el POST JSON que envía `Moat.kt` ({"country": ..., "transports": [...]})
y responde con `settings[].bridges.bridge_strings` sacados de su propia lista, filtrada por los
transportes pedidos. Los puentes son inventados (direcciones de documentación): no llevan a nada.
El programa llega aquí por el sustituto de Tor, con PRIVCHAT_ARTI_HOSTS (o -Dprivchat.arti.hosts)
= "bridges.torproject.org=127.0.0.1:<puerto>".

Uso: python3 stubs/moat/moat.py [puerto]   (8780 por defecto)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PUENTES = [
    "obfs4 192.0.2.10:443 0A1B2C3D4E5F60718293A4B5C6D7E8F901234567 cert=c3VzdGl0dXRvIGRlIG1vYXQgdW5vAAAAAAAAAAAAAAAAAA iat-mode=0",
    "obfs4 198.51.100.20:9001 1B2C3D4E5F60718293A4B5C6D7E8F9012345678A cert=c3VzdGl0dXRvIGRlIG1vYXQgZG9zAAAAAAAAAAAAAAAAAA iat-mode=0",
    "webtunnel [2001:db8::30]:443 2C3D4E5F60718293A4B5C6D7E8F9012345678A1B url=https://puente.example.org/sustituto ver=0.0.1",
]


class Moat(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/moat/circumvention/settings":
            self.send_error(404)
            return
        try:
            pedido = json.loads(self.rfile.read(int(self.headers.get("Content-Length", "0"))) or b"{}")
            transportes = set(pedido.get("transports") or ["obfs4", "webtunnel"])
        except (ValueError, AttributeError):
            self.send_error(400)
            return
        ajustes = [
            {"bridges": {"type": t, "source": "bridgedb",
                         "bridge_strings": [p for p in PUENTES if p.split()[0] == t]}}
            for t in sorted(transportes) if any(p.split()[0] == t for p in PUENTES)
        ]
        cuerpo = json.dumps({"settings": ajustes, "country": pedido.get("country", "")}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/vnd.api+json")
        self.send_header("Content-Length", str(len(cuerpo)))
        self.end_headers()
        self.wfile.write(cuerpo)


if __name__ == "__main__":
    puerto = int(sys.argv[1]) if len(sys.argv) > 1 else 8780
    servidor = ThreadingHTTPServer(("127.0.0.1", puerto), Moat)
    print(f"moat sustituto en 127.0.0.1:{servidor.server_port}", flush=True)
    servidor.serve_forever()
