/*
 * Plain JUnit tests of PicCpu on programs assembled for the PIC16F84 unless they name a device.
 * load assembles the source and hands the per-line addresses, codes and line count to loadEvents.
 * step then runs one instruction at a time, and the tests read W, STATUS, file registers, pc and
 * port values between steps. State lives in PicCpu's static fields, and each load replaces the
 * previous program.
 */
package wali.picsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The simulator's rules, on programs assembled and loaded as startProgram does. */
public class CpuTest {
    /** Assembles and loads a program for the PIC16F84 unless it names a device. */
    static void load(String source) {
        PicAssembler.assemble(source, "PIC16F84");
        assertTrue(PicAssembler.statusMessage, PicAssembler.statusMessage.startsWith("No error"));
        // loadEvents must accept the assembled lines, or stepping would run a stale program.
        assertTrue(PicCpu.loadEvents(PicAssembler.lineAddresses, PicAssembler.lineCodes, SourceTokenizer.getLineCount()));
    }

    static void step(int count) {
        for (int i = 0; i < count; i++) {
            PicCpu.step();
        }
    }

    static int w() {
        // Special index -1 reads W and -3 reads STATUS.
        return PicCpu.readSpecial(-1);
    }

    static int status() {
        return PicCpu.readSpecial(-3);
    }

    @Test
    public void arithmeticSetsZeroCarryAndDigitCarry() {
        load("\tmovlw 0xF8\n\tmovwf 0x0C\n\tmovlw 0x08\n\taddwf 0x0C, f\n"
                + "\tmovlw 5\n\tsublw 3\n\tmovlw 3\n\tsublw 3\n"
                + "\tmovlw 0x81\n\tmovwf 0x0D\n\tbcf STATUS, C\n\trlf 0x0D, f\n\trrf 0x0D, w\n"
                + "\tmovlw 0x5A\n\txorlw 0x5A\n\tcomf 0x0D, w\n\tswapf 0x0C, w\n\tdecf 0x0C, w\n\tincf 0x0D, w\n");
        // 0xF8 + 0x08 = 0x100 leaves 0 with a carry out and a carry from the low nibble (8 + 8 =
        // 0x10), so C, DC and Z are all set: STATUS & 7 is 7.
        step(4);
        assertEquals(0, PicCpu.readFile(0x0C, true));
        assertEquals(0x7, status() & 0x7);
        // sublw 3 with W = 5 gives 3 − 5 = −2, stored as 254; the borrow clears C and Z is clear.
        step(2);
        assertEquals(254, w());
        assertEquals(0, status() & 0x5);
        // 3 − 3 = 0 sets Z and, with no borrow, C: STATUS & 5 is 5.
        step(2);
        assertEquals(0, w());
        assertEquals(0x5, status() & 0x5);
        // rlf of 0x81 with C cleared gives 0x02 and moves bit 7 into C.
        step(4);
        assertEquals(0x02, PicCpu.readFile(0x0D, true));
        assertEquals(1, status() & 1);
        // rrf of 0x02 with C = 1 gives 0x81 in W and moves bit 0, which is 0, into C.
        step(1);
        assertEquals(0x81, w());
        assertEquals(0, status() & 1);
        step(2);
        assertEquals(4, status() & 4);
        step(1);
        // comf of 0x02 gives 0xFD; swapf of 0 stays 0, decf of 0 wraps to 0xFF and incf of 0x02
        // gives 3.
        assertEquals(0xFD, w());
        step(1);
        assertEquals(0x00, w());
        step(1);
        assertEquals(0xFF, w());
        step(1);
        assertEquals(0x03, w());
    }

    @Test
    public void skipsCallsAndReturns() {
        load("\tmovlw 2\n\tmovwf 0x0C\nagain\tdecfsz 0x0C, f\n\tgoto again\n\tbtfss 0x0C, 0\n\tcall sub\n\tgoto done\n"
                + "sub\tcall table\n\treturn\ntable\tretlw 20\ndone\tincfsz 0x0C, w\n\tnop\n\tbtfsc STATUS, Z\n\tsleep\n");
        // decfsz counts 2 to 1, goto loops back, then 1 to 0 skips the goto: five steps end at pc
        // 4.
        step(5);
        assertEquals(0, PicCpu.readFile(0x0C, true));
        assertEquals(4, PicCpu.pc);
        // btfss does not skip since bit 0 is 0; call sub at 5 goes to 7, whose call table goes to
        // 9.
        step(3);
        assertEquals(9, PicCpu.pc);
        // retlw returns to 8 with W = 20, and return goes back to 6, the line after call sub.
        step(2);
        assertEquals(20, w());
        assertEquals(6, PicCpu.pc);
        // goto done reaches 10, and incfsz of 0 gives 1 in W with no skip, so pc is 11.
        step(2);
        assertEquals(1, w());
        assertEquals(11, PicCpu.pc);
        step(2);
        assertEquals(-1, PicCpu.pc);
    }

    @Test
    public void banksIndirectAccessMirrorsAndPorts() {
        load("\tprocessor 16f877a\n\tbsf STATUS, RP0\n\tmovlw 0x0F\n\tmovwf TRISB\n\tmovlw 0x33\n\tmovwf 0x20\n\tbcf STATUS, RP0\n"
                + "\tmovlw 0xA5\n\tmovwf PORTB\n\tmovlw 0x70\n\tmovwf FSR\n\tmovlw 0x44\n\tmovwf INDF\n\tmovf PORTB, w\n\tbsf STATUS, RP0\n");
        // With RP0 set, TRISB lands at 0x86 and the write to 0x20 lands at 0xA0, leaving bank 0
        // address 0x20 at 0.
        step(6);
        assertEquals(0x0F, PicCpu.readFile(0x86, true));
        assertEquals(0x33, PicCpu.readFile(0xA0, true));
        assertEquals(0, PicCpu.readFile(0x20, true));
        // FSR 0x70 through INDF writes a byte that reads back at 0x1F0; reading PORTB with low
        // bits as inputs gives 0xAF after writing 0xA5.
        step(7);
        assertEquals(0x44, PicCpu.readFile(0x1F0, true));
        assertEquals(0xAF, w());
        // setPortBit toggles one input pin: 0xAF becomes 0xAE, and the next instruction keeps it.
        PicCpu.setPortBit(1, 0);
        assertEquals(0xAE, PicCpu.getPortValues()[1]);
        step(1);
        assertEquals(0xAE, PicCpu.getPortValues()[1]);

        // On the PIC16F84, 0x0C written in bank 1 reads back in bank 0.
        load("\tbsf STATUS, RP0\n\tmovlw 9\n\tmovwf 0x0C\n\tbcf STATUS, RP0\n\tmovf 0x0C, w\n");
        step(5);
        assertEquals(9, w());
    }

    @Test
    public void interruptsOnRb0AndPortChangeWakeTheCore() {
        load("\torg 0\n\tgoto main\n\torg 4\n\tincf 0x0C, f\n\tbcf INTCON, INTF\n\tbcf INTCON, RBIF\n\tretfie\n"
                + "main\tmovlw 0x98\n\tmovwf INTCON\n\tsleep\n\tnop\n\tgoto main\n");
        // 0x98 in INTCON sets GIE, INTE and RBIE; the four steps end at the sleep at 10, where pc
        // stays.
        step(4);
        assertEquals(10, PicCpu.pc);
        // The first toggle of RB0 does not wake the core; after the second, INTF and INTE read set
        // and GIE clear.
        PicCpu.setPortBit(1, 0);
        step(1);
        assertEquals(10, PicCpu.pc);
        PicCpu.setPortBit(1, 0);
        assertEquals(0x12, PicCpu.readFile(0x0B, true) & 0x92);
        // The next step jumps to the vector at 4; the handler bumps 0x0C, clears both flags, and
        // retfie sets GIE again.
        step(1);
        assertEquals(4, PicCpu.pc);
        step(4);
        assertEquals(1, PicCpu.readFile(0x0C, true));
        assertEquals(0x80, PicCpu.readFile(0x0B, true) & 0x80);
        // A change on RB5 raises a port change interrupt that again enters at 4.
        PicCpu.setPortBit(1, 5);
        step(1);
        assertEquals(4, PicCpu.pc);
        step(4);
        assertEquals(2, PicCpu.readFile(0x0C, true));
    }

    @Test
    public void baselineCoreRunsTrisOptionCallsIndirectAccessAndSleeps() {
        load("\tinclude \"p12f508.inc\"\n\tmovlw 0xFE\n\ttris GPIO\n\tmovlw 0xC0\n\toption\n\tmovlw 0x10\n\tmovwf FSR\n"
                + "\tmovlw 5\n\tmovwf INDF\n\tcall sub\n\tsleep\n\tnop\nsub\tbsf GPIO, GP0\n\tretlw 7\n");
        // On this baseline core, tris GPIO keeps 0xFE within GPIO's six bits as 0x3E at 0x106,
        // option stores at 0x100, and INDF writes through FSR 0x10.
        step(8);
        assertEquals(0x3E, PicCpu.readFile(0x106, true));
        assertEquals(0xC0, PicCpu.readFile(0x100, true));
        assertEquals(5, PicCpu.readFile(0x10, true));
        // call, bsf GPIO, GP0 and retlw 7 leave W = 7 and GPIO at 0x3F.
        step(3);
        assertEquals(7, w());
        assertEquals(0x3F, PicCpu.getPortValues()[0]);
        // pc stays at 9, the sleep, and the TRIS value is not cleared.
        step(2);
        assertEquals(9, PicCpu.pc);
        assertFalse(PicCpu.readFile(0x106, true) == 0);
    }
}
