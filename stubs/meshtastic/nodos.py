#!/usr/bin/env python3
"""SUSTITUTO de radios Meshtastic: la API del nodo por TCP (la de `TuboTcp`, puerto 4403) o por
cable serie (un pseudoterminal, como `TuboSerie`), y la red de radio entre ellos.

Cada argumento es un nodo. Un número es un puerto TCP de 127.0.0.1 (0 = uno libre); otra cosa es
la ruta de un enlace que se crea hacia un pseudoterminal (p. ej. /dev/ttyACM90, siendo root, para
que la búsqueda de puertos lo vea; si no, el programa se conecta a la ruta /dev/pts/N impresa).
Todos los nodos del proceso forman una malla: lo que emite uno llega a los demás que tengan el
mismo canal (nombre y clave), salvo la fracción que se pierde (--perdida).

Habla lo que esperan `ClienteMalla` y `Meshtastic.kt`: marcos 0x94 0xC3 + largo u16 BE + protobuf.
Contesta a la petición de configuración (su número, su ficha, las secciones con la LoRa en la
región dada y la configuración completa), confirma cada paquete con un estado de cola y atiende
la administración dirigida a sí mismo: leer una sección (con la clave de sesión), escribirla (y
se reinicia), poner o quitar un canal y poner el nombre.

Uso: python3 stubs/meshtastic/nodos.py [--perdida 0.2] [--region 3] 4403 4404
Imprime una línea por nodo: "nodo !<número> en <dirección>".
"""
import argparse
import os
import random
import selectors
import signal
import socket
import struct
import sys
import tty

CLAVE_SESION = b"sustituto"


def varint(v):
    v &= (1 << 64) - 1
    r = bytearray()
    while v > 0x7F:
        r.append(v & 0x7F | 0x80)
        v >>= 7
    return bytes(r + bytes([v]))


def campo(n, v):
    """Un campo protobuf: bytes con su largo, float en 32 bits o entero como varint."""
    if isinstance(v, (bytes, bytearray)):
        return varint(n << 3 | 2) + varint(len(v)) + v
    if isinstance(v, float):
        return varint(n << 3 | 5) + struct.pack("<f", v)
    return varint(n << 3) + varint(v)


def fijo(n, v):
    return varint(n << 3 | 5) + struct.pack("<I", v & 0xFFFFFFFF)


def leer(b):
    """Los campos de un mensaje protobuf: {número: [valores]}."""
    r, i = {}, 0

    def vi():
        nonlocal i
        x = s = 0
        while True:
            c = b[i]
            i += 1
            x |= (c & 0x7F) << s
            s += 7
            if c < 0x80:
                return x

    while i < len(b):
        t = vi()
        if t & 7 == 0:
            v = vi()
        elif t & 7 == 2:
            n = vi()
            v, i = b[i:i + n], i + n
        elif t & 7 in (1, 5):
            n = 8 if t & 7 == 1 else 4
            v, i = int.from_bytes(b[i:i + n], "little"), i + n
        else:
            raise ValueError("tipo de cable")
        r.setdefault(t >> 3, []).append(v)
    return r


def uno(d, n, defecto):
    return d.get(n, [defecto])[0]


class Nodo:
    def __init__(self, indice, region):
        self.num = 0xA5170000 + indice
        self.largo, self.corto = f"Nodo sustituto {indice}", f"S{indice:03d}"
        # Secciones de configuración, por su número: dispositivo, posición (sin GPS), red,
        # LoRa (preajuste 0, región, 3 saltos, emisión activa) y Bluetooth (encendido).
        self.secciones = {1: b"", 2: campo(13, 2), 4: b"",
                          6: campo(1, 1) + campo(7, region) + campo(8, 3) + campo(9, 1),
                          7: campo(1, 1)}
        self.canales = {0: (b"", b"\x01")}   # índice -> (nombre, clave)
        self.conexiones = []

    def ficha(self):
        usuario = campo(1, f"!{self.num:08x}".encode()) + campo(2, self.largo.encode()) + \
            campo(3, self.corto.encode())
        return campo(1, self.num) + campo(2, usuario) + campo(6, campo(1, 100))

    def decir(self, m):
        for c in self.conexiones:
            c.decir(m)


class Conexion:
    def __init__(self, nodo, leer_, escribir):
        self.nodo, self.leer, self.escribir = nodo, leer_, escribir
        self.buf, self.activa = b"", False
        nodo.conexiones.append(self)

    def decir(self, m):
        # Hasta que la aplicación pide la configuración, el nodo no le habla.
        if self.activa:
            try:
                self.escribir(b"\x94\xc3" + len(m).to_bytes(2, "big") + m)
            except OSError:
                pass

    def marcos(self, datos):
        self.buf += datos
        while True:
            i = self.buf.find(b"\x94\xc3")
            if i < 0:
                self.buf = self.buf[-1:]
                return
            self.buf = self.buf[i:]
            if len(self.buf) < 4:
                return
            n = int.from_bytes(self.buf[2:4], "big")
            if n > 512:
                self.buf = self.buf[2:]
                continue
            if len(self.buf) < 4 + n:
                return
            m, self.buf = self.buf[4:4 + n], self.buf[4 + n:]
            yield m


def atender(c, m, nodos, perdida):
    d, nodo = leer(m), c.nodo
    if 3 in d:   # want_config_id
        c.activa = True
        c.decir(campo(3, campo(1, nodo.num)))
        for otro in nodos:
            c.decir(campo(4, otro.ficha()))
        for s, crudo in nodo.secciones.items():
            c.decir(campo(5, campo(s, crudo)))
        c.decir(campo(13, campo(1, b"sustituto")))
        c.decir(campo(7, d[3][0]))
    if 1 not in d:
        return
    p = leer(d[1][0])
    datos = leer(uno(p, 4, b""))
    ident = uno(p, 6, 0)
    c.decir(campo(11, campo(2, 16) + campo(3, 16) + campo(4, ident)))
    if uno(p, 2, 0) == nodo.num and uno(datos, 1, 0) == 6:
        administrar(c, leer(uno(datos, 2, b"")), ident)
        return
    clave = nodo.canales.get(uno(p, 3, 0))
    saltos = uno(p, 9, 0)
    for otro in nodos:
        destino = [i for i, k in otro.canales.items() if k == clave]
        if otro is nodo or clave is None or not destino or random.random() < perdida:
            continue
        otro.decir(campo(2, fijo(1, nodo.num) + fijo(2, uno(p, 2, 0xFFFFFFFF)) +
                         campo(3, destino[0]) + campo(4, uno(p, 4, b"")) + fijo(6, ident) +
                         campo(8, 6.25) + campo(9, saltos) + campo(12, -90) + campo(15, saltos)))


def administrar(c, a, ident):
    nodo = c.nodo
    if uno(a, 101, CLAVE_SESION) != CLAVE_SESION:
        return
    if 5 in a:   # get_config_request: el tipo es la sección menos uno
        s = a[5][0] + 1
        carga = campo(6, campo(s, nodo.secciones.get(s, b""))) + campo(101, CLAVE_SESION)
        datos = campo(1, 6) + campo(2, carga) + fijo(6, ident)
        c.decir(campo(2, fijo(1, nodo.num) + fijo(2, nodo.num) + campo(4, datos) +
                      fijo(6, random.getrandbits(32))))
    if 34 in a:  # set_config: se guarda la sección y el nodo se reinicia
        for s, v in leer(a[34][0]).items():
            nodo.secciones[s] = v[0]
        nodo.decir(campo(8, 1))
    if 33 in a:  # set_channel
        ch = leer(a[33][0])
        if uno(ch, 3, 0) == 0:
            nodo.canales.pop(uno(ch, 1, 0), None)
        else:
            ajustes = leer(uno(ch, 2, b""))
            nodo.canales[uno(ch, 1, 0)] = (uno(ajustes, 3, b""), uno(ajustes, 2, b""))
    if 32 in a:  # set_owner
        u = leer(a[32][0])
        nodo.largo, nodo.corto = uno(u, 2, b"").decode(), uno(u, 3, b"").decode()
        nodo.decir(campo(4, nodo.ficha()))


def main():
    ap = argparse.ArgumentParser(description="Nodos Meshtastic sustitutos")
    ap.add_argument("--perdida", type=float, default=0.0, help="fracción de paquetes perdidos")
    ap.add_argument("--region", type=int, default=3, help="región LoRa (3 = EU_868)")
    ap.add_argument("nodos", nargs="+", help="puerto TCP, o ruta del enlace a un pseudoterminal")
    args = ap.parse_args()
    sel, nodos, enlaces = selectors.DefaultSelector(), [], []
    for arg in args.nodos:
        nodo = Nodo(len(nodos) + 1, args.region)
        nodos.append(nodo)
        if arg.isdigit():
            srv = socket.create_server(("127.0.0.1", int(arg)))
            sel.register(srv, selectors.EVENT_READ, nodo)
            donde = f"127.0.0.1:{srv.getsockname()[1]}"
        else:
            # El pseudoterminal se queda abierto por los dos lados: la aplicación puede irse y
            # volver, y lo que no lee se pierde en vez de frenar a los demás.
            maestro, esclavo = os.openpty()
            tty.setraw(esclavo)
            os.set_blocking(maestro, False)
            donde = os.ttyname(esclavo)
            if os.path.islink(arg):
                os.remove(arg)
            os.symlink(donde, arg)
            enlaces.append(arg)
            c = Conexion(nodo, lambda fd=maestro: os.read(fd, 4096), lambda b, fd=maestro: os.write(fd, b))
            sel.register(maestro, selectors.EVENT_READ, c)
            donde += f" ({arg})"
        print(f"nodo !{nodo.num:08x} en {donde}", flush=True)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        while True:
            for k, _ in sel.select():
                if isinstance(k.data, Nodo):
                    s, _ = k.fileobj.accept()
                    s.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
                    sel.register(s, selectors.EVENT_READ, Conexion(k.data, lambda s=s: s.recv(4096), s.sendall))
                    continue
                c = k.data
                try:
                    datos = c.leer()
                except BlockingIOError:
                    continue
                except OSError:
                    datos = b""
                if not datos and isinstance(k.fileobj, socket.socket):
                    sel.unregister(k.fileobj)
                    k.fileobj.close()
                    c.nodo.conexiones.remove(c)
                    continue
                for m in c.marcos(datos):
                    try:
                        atender(c, m, nodos, args.perdida)
                    except (ValueError, IndexError, UnicodeDecodeError):
                        pass   # mensaje ilegible: se ignora
    finally:
        for e in enlaces:
            if os.path.islink(e):
                os.remove(e)


if __name__ == "__main__":
    main()
