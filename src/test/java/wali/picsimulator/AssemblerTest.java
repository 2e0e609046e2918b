/*
 * Plain JUnit tests of PicAssembler and PicDeviceTable through their static state. Each assemble
 * call takes a source and a default device name and replaces the previous per-line results:
 * lineAddresses, lineCodes and lineFlags, indexed by source line. It also replaces statusMessage
 * and the symbol table. selectDevice loads one device's sizes, registers and core type into
 * PicDeviceTable's fields.
 */
package wali.picsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The assembler's rules and the device data it assembles with. */
public class AssemblerTest {
    static int assemble(String source) {
        return PicAssembler.assemble(source, "PIC16F84");
    }

    static String message(int line) {
        // Bit 1 of the flags goes in as the first argument and bits 8 to 14 as the message number;
        // flags 0x0502 give (true, 5).
        int flags = PicAssembler.lineFlags[line];
        return PicAssembler.getMessage((flags & 2) != 0, (flags >> 8) & 0x7f);
    }

    @Test
    public void directivesPlaceCodeDataAndNames() {
        assemble("; comment\ncount equ 0x20 // value\nequ limit h'10'\nstart org 0x10\n\tmovlw count\n/* block\ncomment */\nnext:\tmovlw b'101'\n"
                + "\tdb 0x20, 0x30\nword\tdw 1234\n\tmovlw limit\n\tmovlw 12h\n\tmovlw '11'b\n\tmovlw #9\n\tgoto next\n\tend\n\tnop\n");
        assertEquals("No error using P16F84", PicAssembler.statusMessage);
        assertEquals(0x10, PicAssembler.lineAddresses[4]);
        assertEquals(0x3020, PicAssembler.lineCodes[4]);
        assertEquals(0x3005, PicAssembler.lineCodes[7]);
        assertEquals(0x3020, PicAssembler.lineCodes[8]);
        assertEquals(0x13, PicAssembler.lineAddresses[9]);
        // Literals in 12h, '11'b and #9 form become 0x12, 3 and 9; goto next gives 0x2800 | 0x11 =
        // 0x2811.
        assertEquals(1234, PicAssembler.lineCodes[9]);
        assertEquals(0x3010, PicAssembler.lineCodes[10]);
        assertEquals(0x3012, PicAssembler.lineCodes[11]);
        assertEquals(0x3003, PicAssembler.lineCodes[12]);
        assertEquals(0x3009, PicAssembler.lineCodes[13]);
        assertEquals(0x2811, PicAssembler.lineCodes[14]);
        // Lines after end get flag 0x10 and code -1.
        assertEquals(0x10, PicAssembler.lineFlags[16]);
        assertEquals(-1, PicAssembler.lineCodes[16]);
        // Symbols are indexed in order of declaration, and their values are given in decimal:
        // START at 0x10 reads 16.
        assertEquals("START", PicAssembler.getSymbolName(2));
        assertEquals("16", PicAssembler.getSymbolValue(2));
        assemble("a\nb\n\nc\n");
        assemble("\tnop\n");
        // Each assemble starts with an empty symbol table, so a nop-only source leaves none.
        assertEquals(0, PicAssembler.getSymbolCount());
        assemble("\tnop\n".repeat(2500));
        assertEquals("No error using P16F84", PicAssembler.statusMessage);
        assertEquals(1999, PicAssembler.lineAddresses[1999]);
    }

    @Test
    public void errorsAndWarningsAreCountedAndTold() {
        // An unknown processor is only a warning, and assembly falls back to the default P16F84.
        assemble("\tprocessor 16f999\n");
        assertEquals("1 warnings !!! using P16F84", PicAssembler.statusMessage);
        assertEquals("File \"16F999\" not found !!!", message(0));

        assemble("\tinclude \"mine.inc\"\n\torg\n\tdb 300\n\tdw\n\tmovlw\n\tbsf 0x0C, 9\n\tmovwf nothing\nx y org 5\na equ 1\na equ 2\n");
        assertEquals("7 errors !!! using P16F84", PicAssembler.statusMessage);
        assertEquals("File \"\"MINE.INC\"\" not found !!!", message(0));
        assertTrue(message(1).startsWith("Parameter mismatch for \"org\""));
        assertEquals("Too big value '300'\nMax value for DB is 255", message(2));
        assertTrue(message(3).startsWith("There must be data after DB/DW"));
        assertEquals("Wrong number of inputs for instruction \"MOVLW\"", message(4));
        assertEquals("Too large parameter \"9\"", message(5));
        assertEquals("Undefined symbol 'NOTHING' !!!", message(6));
        assertTrue(message(7).startsWith("Misplaced org"));
        assertEquals("Symbol 'A' already declared !!!", message(9));

        // Baseline devices lack addlw and return, and each such line counts as one error.
        assemble("\tprocessor 16f54\n\taddlw 1\n\treturn\n");
        assertEquals("2 errors !!! using P16F54", PicAssembler.statusMessage);
        assertEquals("Instruction \"ADDLW\" is not supported for this device !!!", message(1));
    }

    @Test
    public void theNamedDeviceGivesItsRegisterAndBitNames() {
        // Register and bit names come from the named device: bsf STATUS, RP1 is 0x1400 | 6 << 7 |
        // 3 = 0x1703.
        assemble("\tprocessor 16f877a\n\tbsf STATUS, RP1\n\tmovwf PORTD\n\tbcf PIE1, TXIE\n");
        assertEquals("No error using P16F877A", PicAssembler.statusMessage);
        assertEquals(0x1703, PicAssembler.lineCodes[1]);
        assertEquals(0x0088, PicAssembler.lineCodes[2]);
        // Only the low seven bits of a file address are encoded: PIE1 at 0x8C gives bcf 0x1000 | 4
        // << 7 | 0x0C = 0x120C.
        assertEquals(0x120C, PicAssembler.lineCodes[3]);

        // An include of a device file selects that device, and names it lacks, such as PORTD, are
        // undefined.
        assemble("\tinclude \"p12f675.inc\"\n\tmovwf ANSEL\n\tbsf GPIO, GP5\n\tmovwf PORTD\n");
        assertEquals("1 errors !!! using P12F675", PicAssembler.statusMessage);
        assertEquals(0x009F, PicAssembler.lineCodes[1]);
        assertEquals(0x1685, PicAssembler.lineCodes[2]);
        assertEquals("Undefined symbol 'PORTD' !!!", message(3));

        assemble("\tprocessor p16c57\n\tmovwf PORTC\n\toption\n\ttris PORTB\n\tsleep\n\tgoto 0x1FF\n");
        assertEquals("No error using P16C57", PicAssembler.statusMessage);
        assertEquals(0x0027, PicAssembler.lineCodes[1]);
        assertEquals(0x0002, PicAssembler.lineCodes[2]);
        assertEquals(0x0006, PicAssembler.lineCodes[3]);
        assertEquals(0x0003, PicAssembler.lineCodes[4]);
        // goto on this baseline device keeps nine address bits: 0xA00 | 0x1FF = 0xBFF.
        assertEquals(0x0BFF, PicAssembler.lineCodes[5]);
        assertEquals(0x21, PicDeviceTable.decodeOperands(0x0003) & 0xff);

        assemble("\tprocessor 10f222\n\tmovwf ADRES\n");
        assemble("\tprocessor 12c508\n\tbsf GPIO, ADRES0\n");
        assertEquals("Undefined symbol 'ADRES0' !!!", message(1));

        // A family name such as 16f62x selects P16F627, and a later source with no processor line
        // goes back to the default device.
        assemble("\tprocessor 16f62x\n\tnop\n");
        assertEquals("No error using P16F627", PicAssembler.statusMessage);
        assemble("\tnop\n");
        assertEquals("No error using P16F84", PicAssembler.statusMessage);
    }

    @Test
    public void everyListedDeviceLoadsItsOwnPinsRegistersRamAndCore() {
        for (String name : PicDeviceTable.deviceNames) {
            // Passing true loads the whole device; the checks below must hold for every listed
            // name.
            PicDeviceTable.selectDevice(name, true);
            assertEquals(name, PicDeviceTable.selectedDevice);
            assertTrue(name, PicDeviceTable.groupCount >= 6 && PicDeviceTable.portCount > 0);
            // STATUS sits at address 3 and Z is bit 2 on every device.
            assertEquals(name, 3, PicDeviceTable.getLowWord(PicDeviceTable.lookupSymbol("STATUS")));
            assertEquals(name, 2, PicDeviceTable.getEntryIndex(PicDeviceTable.lookupSymbol("Z")));
            // sramSize must equal rangeWriteIndex and be at least 16, and flashSize must be a
            // power of two.
            assertTrue(name, PicDeviceTable.sramSize == PicDeviceTable.rangeWriteIndex && PicDeviceTable.sramSize >= 16);
            assertEquals(name, PicDeviceTable.flashSize, Integer.highestOneBit(PicDeviceTable.flashSize));
            // The baseline core is expected exactly for names matching this pattern.
            boolean baseline = name.matches("PIC(10F|12C5|12CE5|12CR5|12F5|16CR5|16F5|16HV5).*|PIC16C5\\d[A-C]?");
            assertEquals(name, baseline, PicDeviceTable.baselineCore);
        }
        // Each row gives flash size, sram size and group count for the name at the same index.
        int[][] known = {{8192, 368, 40}, {1024, 64, 8}, {256, 16, 8}, {1024, 68, 18}};
        String[] names = {"PIC16F877A", "PIC12F675", "PIC10F200", "PIC16F84A"};
        for (int i = 0; i < names.length; i++) {
            PicDeviceTable.selectDevice(names[i], true);
            assertEquals(names[i], known[i][0], PicDeviceTable.flashSize);
            assertEquals(names[i], known[i][1], PicDeviceTable.sramSize);
            assertEquals(names[i], known[i][2], PicDeviceTable.groupCount);
        }
    }
}
