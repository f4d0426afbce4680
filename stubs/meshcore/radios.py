#!/usr/bin/env python3
"""SUSTITUTO de radios MeshCore conectadas por cable serie (USB), y de la red de radio entre ellas.

Cada radio es un pseudoterminal; cada argumento es la ruta de un enlace que se crea hacia él
(p. ej. /dev/ttyACM91, siendo root, para que la búsqueda de puertos lo vea; si no, el programa se
conecta a la ruta /dev/pts/N impresa). Lo que una radio emite por una ranura de canal llega a las
demás que tengan una ranura con el mismo secreto, salvo la fracción que se pierde (--perdida).

Habla lo que esperan `ClienteMeshCore`, `CableMeshCore` y `TuboSerie.detectar`: de la aplicación a
la radio '<' + largo u16 LE + trama, de la radio a la aplicación '>' + largo u16 LE + trama; el
primer byte de la trama es la orden o la respuesta. Atiende APP_START (SELF_INFO con frecuencia,
ancho, SF, CR y nombre), DEVICE_QUERY (DEVICE_INFO con 16 ranuras), SET_DEVICE_TIME, GET_CHANNEL,
SET_CHANNEL, SEND_CHANNEL_DATA y SYNC_NEXT_MESSAGE; lo que llega por radio se guarda y se avisa
con un PUSH de mensajes en espera.

Uso: python3 stubs/meshcore/radios.py [--perdida 0.2] /tmp/meshcore-a /tmp/meshcore-b
Imprime una línea por radio: "radio <nombre> en /dev/pts/N (<enlace>)".
"""
import argparse
import collections
import hashlib
import os
import random
import selectors
import signal
import struct
import sys
import tty

RANURAS = 16
TRAMA_MAXIMA = 172
OK, ERROR, SIN_MAS = b"\x00", b"\x01", b"\x0a"


class Radio:
    def __init__(self, indice):
        self.nombre = f"Radio sustituta {indice}"
        clave = hashlib.sha256(self.nombre.encode()).digest()
        # 869,525 MHz, 250 kHz, SF11, CR5; la frecuencia va en kHz y el ancho en Hz.
        self.info = bytes([5, 1, 22, 22]) + clave + bytes(12) + \
            struct.pack("<IIBB", 869525, 250000, 11, 5) + self.nombre.encode()
        self.ranuras = [(bytes(32), bytes(16))] * RANURAS   # (nombre, secreto)
        self.guardados = collections.deque(maxlen=256)
        self.buf = b""
        self.maestro, esclavo = os.openpty()
        # Se queda abierto por los dos lados: la aplicación puede irse y volver, y lo que no lee
        # se pierde en vez de frenar a las demás radios.
        tty.setraw(esclavo)
        os.set_blocking(self.maestro, False)
        self.ruta = os.ttyname(esclavo)

    def decir(self, t):
        try:
            os.write(self.maestro, b">" + len(t).to_bytes(2, "little") + t)
        except OSError:
            pass

    def tramas(self, datos):
        self.buf += datos
        while True:
            i = self.buf.find(b"<")
            if i < 0:
                self.buf = b""
                return
            self.buf = self.buf[i:]
            if len(self.buf) < 3:
                return
            n = int.from_bytes(self.buf[1:3], "little")
            if n > TRAMA_MAXIMA:
                self.buf = self.buf[1:]
                continue
            if len(self.buf) < 3 + n:
                return
            t, self.buf = self.buf[3:3 + n], self.buf[3 + n:]
            yield t


def atender(r, t, radios, perdida):
    orden = t[0]
    ranura = t[1] if len(t) > 1 and t[1] < RANURAS else None
    if orden == 1:     # APP_START
        r.decir(r.info)
    elif orden == 22:  # DEVICE_QUERY: [3] ranuras, [20..59] modelo, [60..79] versión
        r.decir(bytes([13, 3, 50, RANURAS]) + bytes(16) + b"Sustituto".ljust(40, b"\0") +
                b"sustituto".ljust(20, b"\0"))
    elif orden == 6:   # SET_DEVICE_TIME
        r.decir(OK)
    elif orden == 31 and ranura is not None:                   # GET_CHANNEL
        r.decir(bytes([18, ranura]) + r.ranuras[ranura][0] + r.ranuras[ranura][1])
    elif orden == 32 and ranura is not None and len(t) >= 50:  # SET_CHANNEL
        r.ranuras[ranura] = (t[2:34], t[34:50])
        r.decir(OK)
    elif orden == 62 and ranura is not None and len(t) >= 5:   # SEND_CHANNEL_DATA
        secreto = r.ranuras[ranura][1]
        if not any(secreto):
            r.decir(ERROR + b"\x02")
            return
        r.decir(OK)
        for otra in radios:
            destino = [i for i, (_, s) in enumerate(otra.ranuras) if s == secreto]
            if otra is r or not destino or random.random() < perdida:
                continue
            # [27][snr×4][..][..][ranura][..][tipo u16 LE][largo][datos]
            otra.guardados.append(bytes([27, 24, 0, 0, destino[0], 0]) + t[3:5] +
                                  bytes([len(t) - 5]) + t[5:])
            otra.decir(bytes([0x83]))   # PUSH: hay mensajes en espera
    elif orden == 10:  # SYNC_NEXT_MESSAGE
        r.decir(r.guardados.popleft() if r.guardados else SIN_MAS)
    else:
        r.decir(ERROR + b"\x01")


def main():
    ap = argparse.ArgumentParser(description="Radios MeshCore sustitutas")
    ap.add_argument("--perdida", type=float, default=0.0, help="fracción de tramas perdidas")
    ap.add_argument("enlaces", nargs="+", help="ruta del enlace a cada pseudoterminal")
    args = ap.parse_args()
    sel, radios = selectors.DefaultSelector(), []
    for enlace in args.enlaces:
        r = Radio(len(radios) + 1)
        radios.append(r)
        if os.path.islink(enlace):
            os.remove(enlace)
        os.symlink(r.ruta, enlace)
        sel.register(r.maestro, selectors.EVENT_READ, r)
        print(f"radio {r.nombre} en {r.ruta} ({enlace})", flush=True)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        while True:
            for k, _ in sel.select():
                r = k.data
                try:
                    datos = os.read(r.maestro, 4096)
                except OSError:
                    continue
                for t in r.tramas(datos):
                    if t:
                        atender(r, t, radios, args.perdida)
    finally:
        for e in args.enlaces:
            if os.path.islink(e):
                os.remove(e)


if __name__ == "__main__":
    main()
