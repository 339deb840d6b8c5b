#!/usr/bin/env python3
"""Stand-in for a POS app on the LAN that drives the fiscal printer through the cash register's
relay (FiscalService, TCP port 8002): sends each command given as a printer frame (the envelope of
RCHProtocolFrame: STX "01" LEN 'N' DATA counter checksum ETX) and prints what comes back.

    python3 stubs/pos_client.py [--host 127.0.0.1] [--port 8002] [--wait 2] COMMAND...
"""
import argparse, socket, time

from printer import answer_frame


def main():
    p = argparse.ArgumentParser(description="POS client of the relay on port 8002")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=8002)
    p.add_argument("--wait", type=float, default=2.0, help="seconds to wait for answers after each command")
    p.add_argument("commands", nargs="+")
    a = p.parse_args()
    with socket.create_connection((a.host, a.port)) as s:
        s.settimeout(0.2)
        for n, cmd in enumerate(a.commands):
            s.sendall(answer_frame(cmd.encode("latin-1"), str((n + 1) % 10).encode()))
            got, end = b"", time.time() + a.wait
            while time.time() < end:
                try:
                    data = s.recv(4096)
                except socket.timeout:
                    continue
                if not data:
                    break
                got += data
            print("%s -> %r" % (cmd, got), flush=True)


if __name__ == "__main__":
    main()
