#!/usr/bin/env python3
"""Stand-in for the kiosk's serial devices, which this machine lacks: the Primus washers, the MDB
board (bill acceptor and card terminal), the ccTalk coin acceptor and an Electrolux machine.

Each device is a pseudo-terminal; a stable link to it (primus, mdb, cctalk, electrolux) is made in
the device folder, which config.json names. Every message received and sent is logged.

    python3 stubs/devices.py [--dir DIR]        run the devices (default /tmp/damePradlo-devices)
    python3 stubs/devices.py [--dir DIR] CMD    send a customer's action on the control channel:
        coin N                  insert a coin in ccTalk channel N
        counter N               set the coin acceptor's event counter to N (1..255)
        bill V                  insert a bill of value V
        card approve|deny       the card answer for the pending (or next) vend request
        start small|large       press the washer's start button
        rest small|large S      set the washer's rest time to S seconds (0: program done)
        status                  print every device's state
"""
import argparse, os, select, socket, sys, time, tty

SMALL, LARGE = "A", "B"     # addresses 10 and 11 as PrimusProtocolController sends them
PROGRAM_SECONDS = 45 * 60


def log(device, text):
    print("%s %-10s %s" % (time.strftime("%H:%M:%S"), device, text), flush=True)


class Washer:
    def __init__(self):
        self.status, self.program, self.end, self.error = 1, 0, 0.0, 0

    def rest(self):
        left = max(0, int(self.end - time.time()))
        if self.status == 2 and left == 0:
            self.status = 1             # the program has ended: free again
        return left if self.status == 2 else 0


class Primus:
    """Frames: SOH, address, STX, data, ETX, two CRC chars, CR. Answers: ACK, two-char address,
    STX, command, ':'-separated hex fields, ETX, two CRC chars, CR."""
    name = "primus"
    baud = 9600

    def __init__(self):
        self.washers = {SMALL: Washer(), LARGE: Washer()}
        self.released = {}              # address -> program released by C3, waiting for start
        self.buffer = b""

    def feed(self, data):
        self.buffer += data
        out = b""
        while b"\r" in self.buffer:
            frame, self.buffer = self.buffer.split(b"\r", 1)
            out += self.handle(frame + b"\r")
        if out:
            log(self.name, "sent %s" % out)
        return out

    def handle(self, frame):
        log(self.name, "got %s" % frame)
        if not frame.startswith(b"\x01") or b"\x02" not in frame or b"\x03" not in frame:
            return b""
        address = frame[1:frame.index(b"\x02")].decode()
        data = frame[frame.index(b"\x02") + 1:frame.index(b"\x03")].decode()
        crc = frame[frame.index(b"\x03") + 1:frame.index(b"\x03") + 3]
        washer = self.washers.get(address)
        if washer is None:
            log(self.name, "no machine at address %s" % address)
            return b""
        if crc != b"%02X" % (sum(frame[:frame.index(b"\x03") + 1]) % 256):
            return self.answer(address, data[:2], "", ack=0x19)
        command, argument = data[:2], data[3:]
        if command == "S1":
            rest = washer.rest()
            program = washer.program if washer.status == 2 else self.released.get(address, 0)
            fields = "%02X:00:%02X:%02X:%X:00:%02X" % (washer.status, program, 1 if rest else 0, rest, washer.error)
            return self.answer(address, command, fields)
        if command == "C3":
            if washer.rest() > 0:
                return self.answer(address, command, "", ack=0x19)
            self.released[address] = int(argument, 16)
            log(self.name, "washer %s: program %d released, waiting for its start button" % (address, int(argument, 16)))
            return self.answer(address, command, "")
        if command == "XG":
            self.washers[address] = Washer()
            self.released.pop(address, None)
            log(self.name, "washer %s restarted" % address)
            return self.answer(address, command, "")
        if command == "S0":
            return self.answer(address, command, "")
        if command == "S2":
            return self.answer(address, command, "01:00")
        if command == "S3":
            return self.answer(address, command, "%02X:00:%02X" % (washer.status, washer.error))
        if command in ("TX", "TY"):
            return self.answer(address, command, "00")     # no stored files
        return self.answer(address, command, "", ack=0x19)

    def answer(self, address, command, fields, ack=0x06):
        body = b"%02X\x02%s%s\x03" % (int(address, 16), command.encode(), (":" + fields).encode() if fields else b"")
        return bytes([ack]) + body + b"%02X\r" % (sum(body) % 256)

    def start(self, size):
        address = SMALL if size == "small" else LARGE
        if address not in self.released:
            return "washer %s has no released program; the button does nothing" % size
        washer = self.washers[address]
        washer.status, washer.program = 2, self.released.pop(address)
        washer.end = time.time() + PROGRAM_SECONDS
        return "washer %s started program %d" % (size, washer.program)

    def set_rest(self, size, seconds):
        washer = self.washers[SMALL if size == "small" else LARGE]
        washer.status, washer.end = (2, time.time() + seconds) if seconds > 0 else (1, 0.0)
        return "washer %s rest time %d s" % (size, seconds)


class MDB:
    """Text lines ending in CRLF; each command is answered with the reply MDBController expects."""
    name = "mdb"
    baud = 115200
    REPLIES = {"BILLENABLE": "BILLENABLEOK", "BILLENABLEESCROW": "BILLENABLEESCROWOK", "BILLDISABLE": "BILLDISABLEOK",
               "CSLS1ENABLE": "CSLS1ENABLEOK", "CSLS1DISABLE": "CSLS1DISABLEOK", "CSLS1INITED?": "CSLS1INITEDOK",
               "BILLINITED?": "BILLINITEDOK", "BILLACCEPT": "BILLACCEPTOK", "BILLREJECT": "BILLREJECTOK",
               "CSLS1CANCEL": "CSLS1CANCELOK"}
    CARD_TIME = 1.5                 # seconds from the vend request to the card's answer

    def __init__(self):
        self.bills, self.escrow, self.cashless = False, False, False
        self.escrowed, self.vend, self.card = None, None, None
        self.buffer, self.outbox = b"", []

    def feed(self, data):
        self.buffer += data
        while b"\n" in self.buffer:
            line, self.buffer = self.buffer.split(b"\n", 1)
            for delay, reply in self.handle(line.decode().strip()):
                self.send(reply, delay)
        return b""

    def send(self, line, delay=0.0):
        """Queues a line; the board sends each line on its own, the card answer once the customer
        has presented the card."""
        due = max([time.time() + delay] + [queued + 0.05 for queued, _ in self.outbox])
        self.outbox.append((due, (line + "\r\n").encode()))
        log(self.name, "sends %s in %.2f s" % (line, due - time.time()))

    def handle(self, line):
        log(self.name, "got %s" % line)
        if line in ("BILLENABLE", "BILLENABLEESCROW"):
            self.bills, self.escrow = True, line.endswith("ESCROW")
        elif line == "BILLDISABLE":
            self.bills = False
        elif line == "CSLS1ENABLE":
            self.cashless = True
        elif line == "CSLS1DISABLE":
            self.cashless = False
        elif line in ("BILLACCEPT", "BILLREJECT") and self.escrowed is not None:
            log(self.name, "bill %s %s" % (self.escrowed, "stacked" if line == "BILLACCEPT" else "returned"))
            self.escrowed = None
        elif line == "CSLS1CANCEL":
            self.vend = None
        elif line == "BILLACTIVE?":
            return [(0, "BILLACTIVEOK" if self.bills else "BILLINACTIVE")]
        elif line == "CSLS1ACTIVE?":
            return [(0, "CSLS1ACTIVEOK" if self.cashless else "CSLS1INACTIVE")]
        elif line.startswith("CSLS1VNDREQ(") and self.cashless:
            self.vend = line[len("CSLS1VNDREQ("):-1].split(",")[0]
            return [(0, "CSLS1VNDREQOK")] + [(self.CARD_TIME, reply) for reply in self.decide()]
        elif line.startswith("CSLS1VNDSUCC("):
            return [(0, "CSLS1VNDSUCCOK")]
        if line in self.REPLIES:
            return [(0, self.REPLIES[line])]
        return []

    def decide(self):
        if self.vend is None or self.card is None:
            return []
        reply = "CSLS1VNDAPP(%s)" % self.vend if self.card == "approve" else "CSLS1VNDDEN"
        self.vend, self.card = None, None
        return [reply]

    def insert_bill(self, value):
        if not self.bills or self.escrowed is not None:
            return None, "bill %s refused: the acceptor is %s" % (value, "busy" if self.bills else "disabled")
        self.escrowed = value
        return "BILLESCROW(%s)" % value, "bill %s in escrow" % value

    def present_card(self, answer):
        self.card = answer
        replies = self.decide()
        return replies[0] if replies else None, "card %s%s" % (answer, "" if replies else ", kept for the next vend request")


class CCTalk:
    """Frames: destination, data length, source, header, data, checksum (all bytes sum to 0).
    The bus is one wire, so every frame comes back as an echo before the reply."""
    name = "cctalk"
    baud = 9600
    ADDRESS = 2
    COINS = ["CZ001A", "CZ002A", "CZ005A", "CZ010A", "CZ020A", "CZ050A"] + ["......"] * 10

    def __init__(self):
        self.inhibit = [0, 0]           # header 231 mask: bit set = channel accepted
        self.counter, self.events = 0, []
        self.buffer = b""

    @staticmethod
    def frame(destination, source, header, data=b""):
        body = bytes([destination, len(data), source, header]) + data
        return body + bytes([(256 - sum(body) % 256) % 256])

    def feed(self, data):
        self.buffer += data
        out = b""
        while len(self.buffer) >= 5 and len(self.buffer) >= 5 + self.buffer[1]:
            length = 5 + self.buffer[1]
            frame, self.buffer = self.buffer[:length], self.buffer[length:]
            log(self.name, "got %s" % frame.hex(" "))
            out += frame                # the echo
            if frame[0] != self.ADDRESS or sum(frame) % 256:
                continue
            reply = self.reply(frame[2], frame[3], frame[4:-1])
            log(self.name, "sent %s" % reply.hex(" "))
            out += reply
        return out

    def reply(self, host, header, data):
        if header == 184:
            return self.frame(host, self.ADDRESS, 0, self.COINS[data[0] - 1].encode())
        if header == 231:
            self.inhibit = list(data[:2])
            return self.frame(host, self.ADDRESS, 0)
        if header == 229:
            events = (self.events + [(0, 0)] * 5)[:5]
            return self.frame(host, self.ADDRESS, 0, bytes([self.counter] + [b for e in events for b in e]))
        return self.frame(host, self.ADDRESS, 0)

    def insert_coin(self, channel):
        if not self.inhibit[(channel - 1) // 8] >> ((channel - 1) % 8) & 1:
            return "coin in channel %d refused: channel inhibited" % channel
        self.counter = self.counter % 255 + 1     # the event counter runs 1..255, then 1 again
        self.events = [(channel, 1)] + self.events[:4]
        return "coin %s in channel %d accepted (event %d)" % (self.COINS[channel - 1], channel, self.counter)


class Electrolux:
    """Frames: protocol id, machine address, command code, data with bit 7 cleared, collector byte
    of those bits, two checksum bytes. Each valid frame is answered with its own header."""
    name = "electrolux"
    baud = 9600

    def __init__(self):
        self.buffer = b""

    @staticmethod
    def checksum(data):
        total = sum(data)
        return bytes([total & 0x7F, ((total >> 7) & 0xFF) | 0xC0])

    def feed(self, data):
        self.buffer += data             # a frame is what arrives in one burst
        return b""

    def idle(self):
        frame, self.buffer = self.buffer, b""
        if len(frame) < 5:
            return b""
        code_length = 2 if frame[2] == 0x15 else 1
        data = bytearray(frame[2 + code_length:-3]) if len(frame) > 4 + code_length else bytearray()
        if data:
            collector = frame[-3]
            for n in range(len(data)):
                data[n] |= ((collector >> n) & 1) << 7
        header = frame[:2 + code_length]
        valid = self.checksum(header + data) == frame[-2:]
        log(self.name, "got %s: protocol %02X machine %d command %s data %s checksum %s" % (
            frame.hex(" "), frame[0], frame[1], header[2:].hex(), data.hex(" ") or "-", "ok" if valid else "WRONG"))
        answer = header + bytes([0 if valid else 1])
        answer += self.checksum(answer)
        log(self.name, "sent %s" % answer.hex(" "))
        return answer


def serve(folder):
    os.makedirs(folder, exist_ok=True)
    devices, keep = {}, []
    for device in (Primus(), MDB(), CCTalk(), Electrolux()):
        master, slave = os.openpty()
        tty.setraw(slave)
        keep.append(slave)              # held open so the master never sees a hang-up
        link = os.path.join(folder, device.name)
        if os.path.lexists(link):
            os.remove(link)
        os.symlink(os.ttyname(slave), link)
        devices[master] = device
        log(device.name, "at %s -> %s" % (link, os.ttyname(slave)))
    by_name = {d.name: (fd, d) for fd, d in devices.items()}
    control_path = os.path.join(folder, "control")
    if os.path.exists(control_path):
        os.remove(control_path)
    control = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)
    control.bind(control_path)
    control.listen(5)
    log("control", "at %s" % control_path)
    while True:
        ready, _, _ = select.select(list(devices) + [control], [], [], 0.05)
        for fd in ready:
            if fd is control:
                connection, _ = control.accept()
                with connection:
                    command = connection.recv(1024).decode().split()
                    connection.sendall((run_command(command, by_name) + "\n").encode())
                continue
            request = os.read(fd, 4096)
            reply = devices[fd].feed(request)
            if reply:
                # A pseudo-terminal has no baud rate: wait the time both frames take on the line.
                time.sleep((len(request) + len(reply)) * 10 / devices[fd].baud)
                os.write(fd, reply)
        fd, mdb = by_name["mdb"]
        while mdb.outbox and mdb.outbox[0][0] <= time.time():
            os.write(fd, mdb.outbox.pop(0)[1])
        fd, electrolux = by_name["electrolux"]
        if fd not in ready and electrolux.buffer:
            reply = electrolux.idle()
            if reply:
                os.write(fd, reply)


def run_command(command, by_name):
    log("control", " ".join(command))
    try:
        action = command[0]
        if action == "coin":
            return by_name["cctalk"][1].insert_coin(int(command[1]))
        if action == "counter":
            by_name["cctalk"][1].counter = int(command[1])
            return "coin event counter %d" % by_name["cctalk"][1].counter
        if action in ("bill", "card"):
            mdb = by_name["mdb"][1]
            line, text = mdb.insert_bill(command[1]) if action == "bill" else mdb.present_card(command[1])
            if line:
                mdb.send(line)
            return text
        if action == "start":
            return by_name["primus"][1].start(command[1])
        if action == "rest":
            return by_name["primus"][1].set_rest(command[1], int(command[2]))
        if action == "status":
            primus, mdb, cctalk = by_name["primus"][1], by_name["mdb"][1], by_name["cctalk"][1]
            washers = ", ".join("%s: status %d rest %d s program %d" % (a, w.status, w.rest(), w.program)
                                for a, w in primus.washers.items())
            return "washers %s; released %s; bills %s cashless %s; coin mask %s counter %d" % (
                washers, primus.released, mdb.bills, mdb.cashless, bytes(cctalk.inhibit).hex(), cctalk.counter)
    except (IndexError, ValueError) as error:
        return "bad command %s: %s" % (" ".join(command), error)
    return "unknown command %s" % " ".join(command)


def main():
    parser = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    parser.add_argument("--dir", default="/tmp/damePradlo-devices")
    parser.add_argument("command", nargs="*")
    args = parser.parse_args()
    if not args.command:
        serve(args.dir)
    with socket.socket(socket.AF_UNIX, socket.SOCK_STREAM) as connection:
        connection.connect(os.path.join(args.dir, "control"))
        connection.sendall(" ".join(args.command).encode())
        print(connection.recv(4096).decode().strip())


if __name__ == "__main__":
    sys.exit(main())
