#!/usr/bin/env python3
"""Stand-in for the RCH fiscal printer on the cash register's serial port (the device behind
RCHFiscalPrinterSerialConnection): a pseudo-terminal in raw mode, linked at a path the app's serial
port setting (PRINTF_SERIAL_PORT) names, speaking the frames of RCHProtocolFrame and
RCHFiscalPrinterConnection.

Usage:
  printer.py --link PATH [--script FILE[,FILE...]] [--control PORT] [--keystore FILE] [--log FILE]

  --link PATH      where the pty's slave is linked (the app opens this path)
  --script FILES   reply scripts (below), comma-separated, their rules in that order; the run's input
  --control PORT   TCP control port on 127.0.0.1 (0 = a free one); each line received is run as
                   ACTIONS at once (push frames), or "RULE <rule>" appends a reply rule; answered "OK"
  --keystore FILE  file handed out, Base64, in the ENQ 'k' reply when the app asks for the keystore
  --log FILE       every command, ENQ frame and ACK received, one per line
Prints "READY <path>" and "CONTROL <port>" on stdout once listening.

Frames
  command from the app: STX "01" LEN(3 digits) 'N' DATA counter(1) checksum(2) ETX; checksum = sum of
    the bytes from "01" to the counter, modulo 100, 2 digits. A bad frame is answered NACK, a good one
    ACK and then the rule's actions. A lone ENQ byte is the command "<ENQ>".
  answer: same envelope (the counter echoed), DATA = 'O'|'E', family (N G S W C P), code(4 digits),
    follow flag (0|1), payload. Payloads must not hold LF.
  ENQ frames from the app (ENQ cmd ... ETX) are logged; 'k' (keystore request) is answered with the
    keystore: ENQ 'k' len(4 hex) checksum(4 hex, byte sum & 0xFFFF) Base64 ETX.

Reply script: one rule per line; '#' comments and blank lines ignored. A command that no rule fits
gets the answer OK.
  [always] MATCH ACTIONS     rule: answers the first command MATCH fits; used once unless "always"
  at SECONDS ACTIONS         timed push, SECONDS after start
  MATCH:   *  (any command)  or  /REGEX/  (searched in the command's DATA text)
  ACTIONS: actions separated by " ;; ", run in order:
    OK [payload]             answer, executed            OK+ [payload]   same, follow flag set
    ERR FAMILY CODE [payload] error answer, e.g. ERR S 0099
    NACK                     NACK instead of the ACK (the rule's first action)
    LCD text                 SOH, the text as hex digit pairs, EOT
    ALARM CODE               SOH DLE, the code as three digits, EOT
    ENQRAW text              ENQ text ETX   (e.g. "ENQRAW KO": keystore stored, "ENQRAW KE": not)
    ENQ C body               ENQ C len(4 hex) checksum(4 hex) body ETX
    ENQDOC C UID FILE        the XML file as telematic command C (InvioTelematico's frames): per
                             1024-byte packet n, ENQ C len(4 hex) flag('1' more follow, '0' last)
                             n(2 hex) UID(8 chars) Base64 ETX
    XML NAME FILE            SOH NAME RS <file's content> FS   (pending XML file)
    SLEEP SECONDS
    RAW hexbytes             bytes as given, e.g. RAW 0602
Example:
  /./ OK 72MU1234567          # first command: the serial number
  * OK+ ;; SLEEP 0.2 ;; OK     # a follow answer, then the final one
  always /^=C/ OK
  at 2 ALARM 60
"""
import argparse
import base64
import os
import queue
import re
import select
import signal
import socket
import sys
import threading
import time
import tty

STX, ETX, EOT, ENQ, ACK, SOH, DLE, NACK, FS, RS = 2, 3, 4, 5, 6, 1, 0x10, 0x15, 0x1C, 0x1E


def chk100(b):
    return b"%02d" % (sum(b) % 100)


def answer_frame(data, counter):
    body = b"01" + b"%03d" % len(data) + b"N" + data + counter
    return bytes([STX]) + body + chk100(body) + bytes([ETX])


def enq_frame(cmd, payload):
    return (bytes([ENQ]) + cmd + b"%04x" % len(payload) + b"%04x" % (sum(payload) & 0xFFFF)
            + payload + bytes([ETX]))


class Rule:
    def __init__(self, match, actions, always):
        self.match, self.actions, self.always = match, actions, always

    def fits(self, text):
        return self.match is None or re.search(self.match, text) is not None


def parse_rule(line):
    always = line.startswith("always ")
    if always:
        line = line[7:].lstrip()
    if line.startswith("*"):
        return Rule(None, line[1:].strip(), always)
    m = re.match(r"/(.*?)/\s*(.*)$", line)
    if not m:
        raise ValueError("bad rule: " + line)
    return Rule(m.group(1), m.group(2), always)


class Printer:
    def __init__(self, args):
        self.args = args
        self.rules, self.timed = [], []
        self.lock = threading.Lock()
        self.work = queue.Queue()
        self.log = open(args.log, "a", buffering=1) if args.log else None
        for path in filter(None, (args.script or "").split(",")):
            for raw in open(path, encoding="utf-8"):
                line = raw.split(" #", 1)[0].strip() if not raw.lstrip().startswith("#") else ""
                if not line:
                    continue
                if line.startswith("at "):
                    _, secs, acts = line.split(None, 2)
                    self.timed.append((float(secs), acts))
                else:
                    self.rules.append(parse_rule(line))

    def note(self, s):
        if self.log:
            self.log.write(s + "\n")

    def write(self, b):
        with self.lock:
            os.write(self.master, b)

    # actions -----------------------------------------------------------------
    def run_actions(self, actions, counter=b"0"):
        for act in [a.strip() for a in actions.split(" ;; ") if a.strip()]:
            word, _, rest = act.partition(" ")
            word = word.upper()
            if word in ("OK", "OK+"):
                flag = b"1" if word == "OK+" else b"0"
                self.write(answer_frame(b"ON0000" + flag + rest.encode("latin-1"), counter))
            elif word == "ERR":
                parts = rest.split(" ", 2)
                fam, code = parts[0].encode(), b"%04d" % int(parts[1])
                payload = parts[2].encode("latin-1") if len(parts) > 2 else b""
                self.write(answer_frame(b"E" + fam + code + b"0" + payload, counter))
            elif word == "NACK":
                pass
            elif word == "LCD":
                self.write(bytes([SOH]) + rest.encode("latin-1").hex().upper().encode() + bytes([EOT]))
            elif word == "ALARM":
                self.write(bytes([SOH, DLE]) + b"%03d" % int(rest) + bytes([EOT]))
            elif word == "ENQRAW":
                self.write(bytes([ENQ]) + rest.encode("latin-1") + bytes([ETX]))
            elif word == "ENQ":
                c, _, body = rest.partition(" ")
                self.write(enq_frame(c.encode(), body.encode("utf-8")))
            elif word == "ENQDOC":  # InvioTelematico's document frames, one per 1024-byte packet
                c, uid, path = rest.split(" ", 2)
                with open(path, "rb") as f:
                    doc = f.read()
                parts = [doc[i:i + 1024] for i in range(0, len(doc), 1024)] or [b""]
                for n, part in enumerate(parts):
                    b64 = base64.b64encode(part)
                    flag = b"1" if n < len(parts) - 1 else b"0"
                    self.write(bytes([ENQ]) + c.encode() + b"%04x" % len(b64) + flag + b"%02x" % n
                               + uid.encode() + b64 + bytes([ETX]))
            elif word == "XML":
                name, path = rest.split(" ", 1)
                with open(path, "rb") as f:
                    self.write(bytes([SOH]) + name.encode() + bytes([RS]) + f.read() + bytes([FS]))
            elif word == "SLEEP":
                time.sleep(float(rest))
            elif word == "RAW":
                self.write(bytes.fromhex(rest))
            else:
                self.note("UNKNOWN ACTION " + act)

    def worker(self):
        while True:
            actions, counter = self.work.get()
            try:
                self.run_actions(actions, counter)
            except Exception as e:  # a bad script line must not stop the printer
                self.note("ERROR %s: %s" % (actions, e))

    # incoming ----------------------------------------------------------------
    def on_command(self, text, counter):
        self.note("CMD " + text)
        rule = next((r for r in self.rules if r.fits(text)), None)
        if rule is not None and not rule.always:
            self.rules.remove(rule)
        actions = rule.actions if rule else "OK"
        if actions.strip().upper().startswith("NACK"):
            self.write(bytes([NACK]))
            return
        self.write(bytes([ACK]))
        self.work.put((actions, counter))

    def on_frame(self, frame):
        # frame: STX .. ETX
        body = frame[1:-3]
        ok = (len(frame) >= 10 and body[:2] == b"01" and body[2:5].isdigit()
              and int(body[2:5]) == len(body) - 7 and body[5:6] == b"N"
              and chk100(body) == frame[-3:-1])
        if not ok:
            self.note("BAD FRAME %r" % frame)
            self.write(bytes([NACK]))
            return
        self.on_command(body[6:-1].decode("latin-1"), body[-1:])

    def on_enq(self, msg):
        self.note("ENQ %s %s" % (msg[:1].decode("latin-1"), msg[1:].decode("latin-1")))
        if msg[:1] == b"k" and self.args.keystore:
            with open(self.args.keystore, "rb") as f:
                self.work.put(("RAW " + enq_frame(b"k", base64.b64encode(f.read())).hex(), b"0"))

    def control(self, srv):
        while True:
            conn, _ = srv.accept()
            threading.Thread(target=self.control_client, args=(conn,), daemon=True).start()

    def control_client(self, conn):
        with conn, conn.makefile("rwb") as f:
            for raw in f:
                line = raw.decode("utf-8").strip()
                if not line:
                    continue
                try:
                    if line.startswith("RULE "):
                        self.rules.append(parse_rule(line[5:].strip()))
                    else:
                        self.run_actions(line)
                    f.write(b"OK\n")
                except Exception as e:
                    f.write(("ERR %s\n" % e).encode())
                f.flush()

    def timed_pushes(self):
        start = time.time()
        for secs, acts in sorted(self.timed):
            time.sleep(max(0, start + secs - time.time()))
            self.work.put((acts, b"0"))

    def serve(self):
        self.master, self.slave = os.openpty()
        tty.setraw(self.slave)
        tty.setraw(self.master)
        link = self.args.link
        if os.path.lexists(link):
            os.unlink(link)
        os.symlink(os.ttyname(self.slave), link)
        threading.Thread(target=self.worker, daemon=True).start()
        threading.Thread(target=self.timed_pushes, daemon=True).start()
        print("READY " + link, flush=True)
        if self.args.control is not None:
            srv = socket.socket()
            srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
            srv.bind(("127.0.0.1", self.args.control))
            srv.listen(4)
            print("CONTROL %d" % srv.getsockname()[1], flush=True)
            threading.Thread(target=self.control, args=(srv,), daemon=True).start()

        buf, state = bytearray(), None  # state: None, "stx", "enq"
        while True:
            r, _, _ = select.select([self.master], [], [], 0.2)
            if not r:
                if state == "enq" and not buf:  # a lone ENQ byte: the ENQ request
                    state = None
                    self.on_command("<ENQ>", b"0")
                continue
            try:
                data = os.read(self.master, 4096)
            except OSError:
                time.sleep(0.05)
                continue
            for b in data:
                if b == STX:
                    buf, state = bytearray([b]), "stx"
                elif state == "stx":
                    buf.append(b)
                    if b == ETX:
                        state = None
                        self.on_frame(bytes(buf))
                elif state == "enq":
                    if b == ETX:
                        state = None
                        self.on_enq(bytes(buf))
                    else:
                        buf.append(b)
                elif b == ENQ:
                    buf, state = bytearray(), "enq"
                elif b == ACK:
                    self.note("ACK")
                else:
                    self.note("BYTE %02x" % b)


def main():
    p = argparse.ArgumentParser(description="RCH fiscal printer stand-in")
    p.add_argument("--link", required=True)
    p.add_argument("--script")
    p.add_argument("--control", type=int)
    p.add_argument("--keystore")
    p.add_argument("--log")
    args = p.parse_args()
    printer = Printer(args)

    def stop(*_):
        try:
            if os.path.islink(args.link):
                os.unlink(args.link)
        finally:
            os._exit(0)

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    printer.serve()


if __name__ == "__main__":
    main()
