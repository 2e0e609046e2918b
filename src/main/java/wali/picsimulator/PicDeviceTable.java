/*
 * Holds the selected PIC device's configuration as shared static state, and converts between
 * instruction words and operands. selectDevice finds the device's entry in devices.txt and parses
 * it in order: pin groups first, then register records with their bit names into symbolTable, then
 * RAM ranges into gprAddresses and mirror ranges into addressAliases. It then calls
 * configureDevice, which builds the baseline or midrange instruction table and derives register
 * addresses, the program address mask and the pin-to-port maps. Each instruction entry stores a
 * 16-character bit pattern, from which encodeInstruction builds words and decodeOperands unpacks
 * them. Symbols are packed ints carrying a type, an index and a 16-bit value. Because every field
 * is static, a device has to be selected before the tables and addresses mean anything.
 */
package wali.picsimulator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Scanner;

// Device name list, instruction tables, device configuration and operand matching helpers.
public class PicDeviceTable {
    /**
     * Name passed to the last selectDevice call that found an entry; empty until then.
     */
    public static String selectedDevice = "";
    /**
     * Position of selectedDevice in deviceNames, or -1 when no device is selected or the loaded
     * name is not in that list.
     */
    public static int selectedDeviceIndex = -1;
    /**
     * normalizeDeviceName checks input against this list: an exact match returns the first equal
     * entry, and a trailing-X lookup returns the first entry with that prefix, so the order
     * decides the trailing-X result.
     */
    public static final String deviceNames[] = {
            "PIC10F200", "PIC10F202", "PIC10F204", "PIC10F206", "PIC10F220", "PIC10F222", "PIC12C508", "PIC12C508A",
            "PIC12C509", "PIC12C509A", "PIC12C671", "PIC12C671", "PIC12C672", "PIC12C672",
            "PIC12CE518", "PIC12CE519", "PIC12CE673", "PIC12CE674",
            "PIC12CR509A", "PIC12F508", "PIC12F509", "PIC12F510", "PIC12F519",
            "PIC12F609", "PIC12F615", "PIC12F629", "PIC12F635", "PIC12F675", "PIC12F683",
            "PIC12HV609", "PIC12HV615",
            "PIC14000",
            "PIC16C432", "PIC16C54", "PIC16C54A", "PIC16C54C", "PIC16C55", "PIC16C554", "PIC16C557", "PIC16C558", "PIC16C55A",
            "PIC16C56", "PIC16C56A", "PIC16C57", "PIC16C57C", "PIC16C58", "PIC16C58B",
            "PIC16C61", "PIC16C62", "PIC16C620", "PIC16C620A", "PIC16C621", "PIC16C621A", "PIC16C622", "PIC16C622A", "PIC16C62A",
            "PIC16C62B", "PIC16C63", "PIC16C63A", "PIC16C64", "PIC16C64A", "PIC16C65", "PIC16C65A", "PIC16C65B", "PIC16C66", "PIC16C67",
            "PIC16C717", "PIC16C72", "PIC16C72A", "PIC16C73", "PIC16C73B", "PIC16C765", "PIC16C770", "PIC16C771", "PIC16C774", "PIC16C781", "PIC16C782",
            "PIC16C925", "PIC16C926",
            "PIC16CR54", "PIC16CR54A", "PIC16CR54C", "PIC16CR56", "PIC16CR56A", "PIC16CR57", "PIC16CR57C", "PIC16CR58", "PIC16CR58B",
            "PIC16CR62", "PIC16CR620A", "PIC16CR63", "PIC16CR64", "PIC16CR65", "PIC16CR72", "PIC16CR73", "PIC16CR74", "PIC16CR76", "PIC16CR77", "PIC16CR83", "PIC16CR84",
            "PIC16F505", "PIC16F506", "PIC16F54", "PIC16F57", "PIC16F59",
            "PIC16F610",
            "PIC16F616",
            "PIC16F616",
            "PIC16F627","PIC16F627A", "PIC16F628", "PIC16F628A", "PIC16F630", "PIC16F631", "PIC16F636", "PIC16F639", "PIC16F648", "PIC16F648A",
            "PIC16F676", "PIC16F677", "PIC16F684", "PIC16F685", "PIC16F687", "PIC16F688", "PIC16F689", "PIC16F690",
            "PIC16F716", "PIC16F72", "PIC16F722", "PIC16F723", "PIC16F724", "PIC16F726", "PIC16F727",
            "PIC16F73", "PIC16F737", "PIC16F73A", "PIC16F74", "PIC16F747", "PIC16F74A", "PIC16F76", "PIC16F767", "PIC16F76A",
            "PIC16F77", "PIC16F777", "PIC16F77A", "PIC16F785", "PIC16F818", "PIC16F819", "PIC16F83", "PIC16F84", "PIC16F84A", "PIC16F87",
            "PIC16F871", "PIC16F872", "PIC16F873", "PIC16F874A", "PIC16F876", "PIC16F876A", "PIC16F877", "PIC16F877A",
            "PIC16F88", "PIC16F882", "PIC16F883", "PIC16F884", "PIC16F886", "PIC16F887", "PIC16F913", "PIC16F914", "PIC16F916", "PIC16F917", "PIC16F946",
            "PIC16HV540", "PIC16HV610", "PIC16HV616", "PIC16HV785", "PIC16LF627", "PIC16LF627A", "PIC16LF628", "PIC16LF628A", "PIC16LF648", "PIC16LF648A",
            "PIC16LF722", "PIC16LF723", "PIC16LF724", "PIC16LF726", "PIC16LF727",
    };

    /**
     * Program memory size in words; configureDevice replaces it and derives addressMask from it.
     */
    public static int flashSize = 512;
    /**
     * configureDevice replaces this with the number of general-purpose addresses listed in the
     * device's RAM ranges.
     */
    public static int sramSize = 4*flashSize;
    /**
     * Exclusive end address of the last RAM range in the device entry, set by configureDevice.
     */
    private static int ramLimit = 512;
    /**
     * Flash words divided by 2048 on the 14-bit core, or by 512 otherwise, with a minimum of 1.
     */
    private static int pageCount = 1;

    /**
     * Number of valid slots in the parallel instruction arrays below; it is reset to zero each
     * time a table is built.
     */
    public static int instructionCount = 0;
    /**
     * True for any core code other than 14; selects the baseline table, a two-level stack and the
     * baseline OPTION, port and TRIS addresses.
     */
    public static boolean baselineCore = false;
    /**
     * One more than the highest port letter that has a pin, 1 when GP pin names are used instead,
     * and 0 when there are no pins.
     */
    public static int   portCount = 0;
    /**
     * Indexed by port*8+pin, holding the index of the pin group that names that pin, or -1.
     */
    public static int   pinGroups[] = new int   [8*8];
    /**
     * Inverse of pinGroups, indexed by group: the port number in the high byte and the pin in the
     * low byte, or -1.
     */
    public static int   groupPins[] = new int    [8*8];
    /**
     * One bit per pin present, for ports A to H.
     */
    public static int   portMasks[] = new int[8];
    /**
     * 0x05 and 0x85 on the midrange core; on baseline the port is 0x05 or 0x06 and TRIS sits 0x100
     * above it.
     */
    public static int   portAddress = -1;
    public static int   trisAddress = -1;
    /**
     * Group index of RB0 to RB7, -1 when absent; RB0 falls back to a group named INT.
     */
    public static int   rbPinIndices[] = new int[8];
    /**
     * Start and exclusive end of each general-purpose RAM range, at most 50, with rangeCount slots
     * in use.
     */
    public static int   rangeStarts[] = new int[50];
    public static int   rangeEnds[] = new int[50];
    public static int   rangeCount = 0;
    public static int   pendingCycles = 0;
    /**
     * Smallest all-ones mask that covers flashSize; 0xffff until a device is configured.
     */
    public static int   addressMask = 0xffff;
    public static int   stackLevels = 0;
    /**
     * STATUS, PCL, PCLATH, OPTION, INTCON, FSR, PORTB and TRISB get fixed addresses in
     * configureDevice.
     */
    public static int   statusAddress = 0;
    public static int   pclAddress = 0;
    public static int   pclathAddress = 0;
    public static int   optionAddress = 0;
    public static int   intconAddress = 0;
    public static int   fsrAddress = 0;
    public static int   portBAddress = 0;
    public static int   trisBAddress = 0;
    public static int   pconAddress = 0;
    /**
     * Taken from the device's register records by lookupDirect; -1 when the device has no such
     * record.
     */
    public static int   pie1Address = 0;
    public static int   pir1Address = 0;
    public static int   pie2Address = 0;
    public static int   pir2Address = 0;
    public static int   groupCount = 0;
    public static int   sfrCount = 0;
    /**
     * After loading, this equals the total number of addresses across all RAM ranges, and that
     * many slots of gprAddresses are valid.
     */
    public static int   rangeWriteIndex = 0;
    /**
     * Maps upper-case register names, bit names and mnemonics to packed entries (see packEntry);
     * lookupSymbol gives -1 for a missing name.
     */
    public static HashMap<String, Integer> symbolTable = new HashMap<String,Integer>(470);
    /**
     * Every general-purpose RAM address in the order of its ranges, written by addRange.
     */
    public static int   gprAddresses[] = new int[2048];
    /**
     * recordNames and recordValues are parallel arrays indexed by the record index stored in
     * type-0 entries.
     */
    public static String[] recordNames = new String[120];
    public static int[] recordValues = new int[120];
    /**
     * Each pin group is stored as ",NAME,NAME," so that findGroup can search it for whole names.
     */
    public static String groups[] = new String[64];
    /**
     * For each file address, the address it actually refers to. It is the identity except where
     * mirror ranges apply and where configureDevice maps core registers across banks.
     */
    public static int   addressAliases[] = new int[2048];
    /**
     * mnemonics to encodingValues are parallel arrays with one slot per instruction table entry,
     * of which instructionCount are valid.
     */
    public static String mnemonics[] = new String[50];
    public static int   instructionOpcodes[] = new int[50];
    public static String encodings[] = new String[50];
    /**
     * Operand letter (F, D, B, K or L) stored as a character code, or 0 when the slot is unused;
     * encodeInstruction and decodeOperands compare pattern characters against these codes.
     */
    public static byte  firstOperandKinds[] = new byte[50];
    public static byte  secondOperandKinds[] = new byte[50];
    /**
     * Mask of the pattern positions that are fixed 0 or 1, and the values those positions must
     * hold; decodeOperands identifies a word with them.
     */
    public static int   encodingMasks[] = new int[50];
    public static int   encodingValues[] = new int[50];
    /**
     * Every splitOperands call reuses this buffer, so each result is overwritten by the next call.
     */
    private static String[] tokenBuffer = new String[20];


    // Number of operands of an instruction table entry (0, 1 or 2), or -1 for an invalid index.
    public static int getOperandCount(int index) {
        int result = -1;
        if (index >= 0 && index < instructionCount) {
            if (firstOperandKinds[index] == 0) {
                result = 0;
            } else if (secondOperandKinds[index] == 0) {
                result = 1;
            } else {
                result = 2;
            }
        }
        return result;
    }


    // Builds the instruction word from the encoding pattern; bits 20 and 21 flag operands that did not fit.
    public static int encodeInstruction(int instruction, int arg1, int arg2) {

        int result = 0;
        // A negative argument counts as absent, so callers pass -1 for an unused operand.
        int operandCount = 0;

        if (instruction >= 0 && instruction < instructionCount) {
            if (arg1 >= 0)
                operandCount++;
            if (arg2 >= 0)
                operandCount++;

            // When the counts differ, the adjacent entry with the same mnemonic is tried, the next
            // one first. Example: lookupSymbol("ADDWF") indexes the two-operand ADDWF entry, and a
            // call with (that index, 5, -1) counts one operand, so the following one-operand ADDWF
            // entry is used. If neither neighbour fits, the original entry is encoded unchanged.
            if (operandCount != getOperandCount(instruction)) {
                if (instruction < instructionCount - 1 && mnemonics[instruction + 1].equals(mnemonics[instruction]) && getOperandCount(instruction + 1) == operandCount) {
                    instruction++;
                } else if (instruction > 0 && mnemonics[instruction - 1].equals(mnemonics[instruction]) && getOperandCount(instruction - 1) == operandCount) {
                    instruction--;
                }
            }

            // The pattern is read from its last character. Each step halves result and sets bit 15
            // for a one, so after 16 characters the last character ends in bit 0 and the first in
            // bit 15. Operand bits are consumed least significant first.
            int index = encodings[instruction].length() - 1;
            while (index >= 0) {
                result /= 2;
                char c = encodings[instruction].charAt(index);
                if (c != '0') {
                    if (c == '1')
                        result += 0x8000;
                    else if (c == firstOperandKinds[instruction]) {
                        if ((arg1 & 0x1) != 0)
                            result += 0x8000;
                        arg1 /= 2;
                    } else if (c == secondOperandKinds[instruction]) {
                        if ((arg2 & 0x1) != 0)
                            result += 0x8000;
                        arg2 /= 2;
                    }
                }
                index--;
            }
            // Operand bits left over did not fit the field. Midrange examples: one-operand ADDWF
            // "000001111FFFFFFF" with arg1 = 5 gives 0x0785. MOVLW with arg1 = 0x1FF puts 0xFF
            // into the word and leaves 1 in arg1, giving 0x1030FF.
            if (arg1 > 0)
                result += 0x100000;
            if (arg2 > 0)
                result += 0x200000;

        }
        return result;
    }


    /**
     * Maps user text to an entry of deviceNames, or to "" when nothing matches; null, and text of
     * four characters or fewer, also give "". Example: "p16f84a.inc" becomes "P16F84A.INC", loses
     * everything from the dot, becomes "PIC16F84A" after the P rule, and matches.
     */
    public static String normalizeDeviceName(String deviceName) {
        String result = "";
        if (deviceName == null) {
        } else {
            // At most one double quote and then one apostrophe are removed from each end.
            if (deviceName.startsWith("\""))
                deviceName = deviceName.substring(1);
            if (deviceName.startsWith("'"))
                deviceName = deviceName.substring(1);
            if (deviceName.endsWith("\""))
                deviceName = deviceName.substring(0, deviceName.length() - 1);
            if (deviceName.endsWith("'"))
                deviceName = deviceName.substring(0, deviceName.length() - 1);
            deviceName = deviceName.toUpperCase().trim();
            if (deviceName.length() <= 4) {
            } else {

                if (deviceName.indexOf('.') == 0) {
                    deviceName = deviceName.substring(1);
                }
                if (deviceName.indexOf('.') > 0) {
                    deviceName = deviceName.substring(0, deviceName.indexOf('.'));
                }

                // The length is checked again because removing dots can leave four characters or
                // fewer.
                if (deviceName.length() <= 4) {
                } else {

                    // A leading P stands for PIC and a leading digit gets PIC prepended; text
                    // starting with any other letter is compared as it is.
                    if (!deviceName.startsWith("PIC")) {
                        if (deviceName.startsWith("P")) {
                            deviceName = "PIC" + deviceName.substring(1);
                        } else if (deviceName.charAt(0) >= '0' && deviceName.charAt(0) <= '9') {
                            deviceName = "PIC" + deviceName;
                        }
                    }
                    for (int i = 0; i < deviceNames.length; i++) {
                        if (deviceNames[i].equals(deviceName)) {
                            result = deviceNames[i];
                            break;
                        }
                    }
                    if (result.length() == 0) {
                        // A trailing X matches the first device with that prefix
                        if (deviceName.endsWith("X")) {
                            // Example: "16F87X" becomes "PIC16F87X", which has no exact match, so
                            // the scan over prefix "PIC16F87" in list order returns "PIC16F87".
                            String prefix = deviceName.substring(0, deviceName.length() - 1);
                            for (int i = 0; i < deviceNames.length; i++) {
                                if (deviceNames[i].startsWith(prefix)) {
                                    result = deviceNames[i];
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Loads a device named as in deviceNames from devices.txt, whose entries are six lines and a
     * blank one: names, core code and flash words, pins, special register records, general
     * purpose RAM ranges ("0C-4F") and mirrored ranges ("8C-CF=0C"), all hex. An unknown name
     * keeps the current device.
     */
    public static void selectDevice(String deviceName, boolean parse) {
        // The resource is read once and cached. The \A delimiter makes next() return the whole
        // stream, and the -1 limit keeps trailing empty strings so the seven-line stride stays
        // aligned.
        if (deviceData == null) {
            deviceData = new Scanner(PicDeviceTable.class.getResourceAsStream("devices.txt")).useDelimiter("\\A").next().split("\n", -1);
        }
        // Lines i to i+5 are read, so i + 5 must be in bounds; the stride steps over the blank
        // seventh line.
        for (int i = 0; i + 5 < deviceData.length; i += 7) {
            // Padding both sides with spaces means only a whole name on the space-separated name
            // line matches, so "PIC16F84" does not match "PIC16F84A".
            if ((" " + deviceData[i] + " ").indexOf(" " + deviceName + " ") >= 0) {
                selectedDevice = deviceName;
                selectedDeviceIndex = Arrays.asList(deviceNames).indexOf(deviceName);
                // The symbol table is rebuilt from scratch. Register records go in before
                // configureDevice builds the instruction table, so a register name beats a
                // mnemonic with the same spelling, and lookupDirect can already find PIE1 or PCON.
                symbolTable.clear();
                parseGroups(deviceData[i + 2], parse);
                parseRegisterRecords(deviceData[i + 3]);
                rangeCount = 0;
                rangeWriteIndex = 0;
                // The file gives inclusive ranges, so 1 is added to make addRange's end exclusive.
                for (String range : deviceData[i + 4].trim().split(" ")) {
                    String[] bounds = range.split("-");
                    addRange(NumberCodec.parseHex(bounds[0]), NumberCodec.parseHex(bounds[1]) + 1);
                }
                // Aliases return to the identity before mirror ranges are applied; configureDevice
                // later adds core-register mirrors on top of them.
                for (int address = 0; address < addressAliases.length; address++) {
                    addressAliases[address] = address;
                }
                for (String range : deviceData[i + 5].trim().split(" ")) {
                    String[] bounds = range.split("[-=]");
                    // Only entries of the form "begin-end=base" split into three parts and are
                    // applied; any other entry is ignored.
                    if (bounds.length == 3) {
                        fillAddressMap(NumberCodec.parseHex(bounds[0]), NumberCodec.parseHex(bounds[1]), NumberCodec.parseHex(bounds[2]));
                    }
                }
                String[] sizes = deviceData[i + 1].split(" ");
                int code = Integer.parseInt(sizes[0]);
                int flash = Integer.parseInt(sizes[1]);
                // ramSize is the end of the last range and gprCount the total number of RAM
                // addresses. Pages: 8192 words on the 14-bit core give 4; 1024 words on another
                // core give 2; a result of 0 becomes 1.
                configureDevice(code, flash, rangeEnds[rangeCount - 1], rangeWriteIndex, Math.max(1, flash / (code == 14 ? 2048 : 512)));
                return;
            }
        }
    }

    /**
     * Lines of devices.txt; null until the first selectDevice call.
     */
    private static String[] deviceData = null;

    /**
     * Patterns are 16 characters whose top four are zero, leaving 12 significant bits. A mnemonic
     * with a destination comes as a pair of adjacent entries: the two-operand form with a D bit,
     * then a one-operand form with that bit fixed at 1. encodeInstruction and matchesOperandKinds
     * rely on that adjacency. The last argument is the opcode number that decodeOperands reports.
     */
    private static void initBaselineInstructions() {
        instructionCount = 0;
        addInstruction("ADDWF", "FD", "0000000111dfffff", 0x001);
        addInstruction("ADDWF", "F", "00000001111fffff", 0x001);
        addInstruction("ANDWF", "FD", "0000000101dfffff", 0x002);
        addInstruction("ANDWF", "F", "00000001011fffff", 0x002);
        addInstruction("CLRF", "F", "00000000011fffff", 0x003);
        addInstruction("CLRW", "", "0000000001000000", 0x004);
        addInstruction("COMF", "FD", "0000001001dfffff", 0x005);
        addInstruction("COMF", "F", "00000010011fffff", 0x005);
        addInstruction("DECF", "FD", "0000000011dfffff", 0x006);
        addInstruction("DECF", "F", "00000000111fffff", 0x006);
        addInstruction("DECFSZ", "FD", "0000001011dfffff", 0x007);
        addInstruction("DECFSZ", "F", "00000010111fffff", 0x007);
        addInstruction("INCF", "FD", "0000001010dfffff", 0x008);
        addInstruction("INCF", "F", "00000010101fffff", 0x008);
        addInstruction("INCFSZ", "FD", "0000001111dfffff", 0x009);
        addInstruction("INCFSZ", "F", "00000011111fffff", 0x009);
        addInstruction("IORWF", "FD", "0000000100dfffff", 0x00a);
        addInstruction("IORWF", "F", "00000001001fffff", 0x00a);
        addInstruction("MOVF", "FD", "0000001000dfffff", 0x00b);
        addInstruction("MOVF", "F", "00000010001fffff", 0x00b);
        addInstruction("MOVWF", "F", "00000000001fffff", 0x00c);
        addInstruction("NOP", "", "0000000000000000", 0x00d);
        addInstruction("RLF", "FD", "0000001101dfffff", 0x00e);
        addInstruction("RLF", "F", "00000011011fffff", 0x00e);
        addInstruction("RRF", "FD", "0000001100dfffff", 0x00f);
        addInstruction("RRF", "F", "00000011001fffff", 0x00f);
        addInstruction("SUBWF", "FD", "0000000010dfffff", 0x010);
        addInstruction("SUBWF", "F", "00000000101fffff", 0x010);
        addInstruction("SWAPF", "FD", "0000001110dfffff", 0x011);
        addInstruction("SWAPF", "F", "00000011101fffff", 0x011);
        addInstruction("XORWF", "FD", "0000000110dfffff", 0x012);
        addInstruction("XORWF", "F", "00000001101fffff", 0x012);
        addInstruction("BCF", "FB", "00000100bbbfffff", 0x013);
        addInstruction("BSF", "FB", "00000101bbbfffff", 0x014);
        addInstruction("BTFSC", "FB", "00000110bbbfffff", 0x015);
        addInstruction("BTFSS", "FB", "00000111bbbfffff", 0x016);
        addInstruction("ANDLW", "K", "00001110kkkkkkkk", 0x018);
        addInstruction("CALL", "L", "00001001LLLLLLLL", 0x019);
        addInstruction("CLRWDT", "", "0000000000000100", 0x01a);
        addInstruction("GOTO", "L", "0000101LLLLLLLLL", 0x01b);
        addInstruction("IORLW", "K", "00001101kkkkkkkk", 0x01c);
        addInstruction("MOVLW", "K", "00001100kkkkkkkk", 0x01d);
        addInstruction("OPTION", "", "0000000000000010", 0x025);
        addInstruction("RETLW", "K", "00001000kkkkkkkk", 0x01f);
        addInstruction("SLEEP", "", "0000000000000011", 0x021);
        // TRIS takes a three-bit register field instead of the usual five.
        addInstruction("TRIS", "F", "0000000000000fff", 0x024);
        addInstruction("XORLW", "K", "00001111kkkkkkkk", 0x023);
    }


    private static void configureDevice(int deviceCode, int flashWords, int ramSize, int gprCount, int pages) {
        // Any core code other than 14 is treated as baseline.
        baselineCore = (deviceCode != 14);
        if (baselineCore) {
            initBaselineInstructions();
            stackLevels = 2;
        } else {
            initMidrangeInstructions();
            stackLevels = 8;
        }

        flashSize = flashWords;
        ramLimit = ramSize;
        sramSize = gprCount;
        pageCount = pages;
        statusAddress = 0x00003;
        pclAddress = 0x00002;
        pclathAddress = 0x0000a;
        optionAddress = 0x00081;
        // On baseline, OPTION is placed at 0x100, outside 0x00-0xFF, so the bank-2 alias step
        // below leaves it out.
        if (baselineCore)
            optionAddress = 0x00100;
        intconAddress = 0x0000b;
        fsrAddress = 0x00004;
        portBAddress = 0x00006;
        trisBAddress = 0x00086;
        pie1Address = lookupDirect("PIE1");
        pie2Address = lookupDirect("PIE2");
        pir1Address = lookupDirect("PIR1");
        pir2Address = lookupDirect("PIR2");
        pconAddress = lookupDirect("PCON");
        // Bank-2 copies of OPTION, PORTB and TRISB map back to their original address; on the
        // midrange core, for example, 0x181 maps to 0x81.
        if (optionAddress < 0x00100)
            addressAliases[0x00100 + optionAddress] = optionAddress;
        if (portBAddress < 0x00100)
            addressAliases[0x00100 + portBAddress] = portBAddress;
        if (trisBAddress < 0x00100)
            addressAliases[0x00100 + trisBAddress] = trisBAddress;
        // Core registers are mirrored in every bank
        addressAliases[0x00180 + statusAddress] = statusAddress;
        addressAliases[0x00100 + statusAddress] = statusAddress;
        addressAliases[0x00080 + statusAddress] = statusAddress;
        addressAliases[0x00180 + pclAddress] = pclAddress;
        addressAliases[0x00100 + pclAddress] = pclAddress;
        addressAliases[0x00080 + pclAddress] = pclAddress;
        addressAliases[0x00180 + pclathAddress] = pclathAddress;
        addressAliases[0x00100 + pclathAddress] = pclathAddress;
        addressAliases[0x00080 + pclathAddress] = pclathAddress;
        addressAliases[0x00180 + intconAddress] = intconAddress;
        addressAliases[0x00100 + intconAddress] = intconAddress;
        addressAliases[0x00080 + intconAddress] = intconAddress;
        addressAliases[0x00180 + fsrAddress] = fsrAddress;
        addressAliases[0x00100 + fsrAddress] = fsrAddress;
        addressAliases[0x00080 + fsrAddress] = fsrAddress;
        // 2048 words give 0x7FF, 1024 give 0x3FF and 8192 give 0x1FFF; 256 or fewer give 0xFF.
        if (flashSize > 0x01000)
            addressMask = 0x01fff;
        else if (flashSize > 0x00800)
            addressMask = 0x00fff;
        else if (flashSize > 0x00400)
            addressMask = 0x007ff;
        else if (flashSize > 0x00200)
            addressMask = 0x003ff;
        else if (flashSize > 0x00100)
            addressMask = 0x001ff;
        else
            addressMask = 0x000ff;
        // The pin maps are cleared first because a previous device may have filled them.
        portCount = 0;
        for (int i = 0; i < portMasks.length; i++) {
            portMasks[i] = 0;
        }
        for (int i = 0; i < pinGroups.length; i++)
            pinGroups[i] = -1;
        for (int i = 0; i < groupPins.length; i++)
            groupPins[i] = -1;
        int baseIndex = 0;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                // Names run "RA0" to "RH7". The entry stores the port number in the high byte and
                // the pin in the low byte, so a group index must be below 64 to fit
                // groupPins.
                int index = findGroup("R" + (char) (i + 65) + String.valueOf(j));
                // Example: if "RB3" is in group 5, then pinGroups[11] = 5, groupPins[5] = 0x103
                // and bit 3 of portMasks[1] is set. portCount becomes 2 unless a later port letter
                // is also found.
                if (index >= 0) {
                    pinGroups[i * 8 + j] = index;
                    groupPins[index] = (i << 8) + j;
                    portMasks[i] |= 1 << j;
                    portCount = i + 1;
                }
            }
        }
        // Without any Rxn pin names, GP0 to GP7 are mapped onto port 0, and baseIndex records that
        // GP naming was used.
        if (portCount == 0) {
            for (int i = 0; i < 8; i++) {
                int index = findGroup("GP" + String.valueOf(i));
                if (index >= 0) {
                    pinGroups[0 * 8 + i] = index;
                    groupPins[index] = (0 << 8) + i;
                    portMasks[0] |= 1 << i;
                    portCount = 1;
                }
            }
            if (portCount > 0)
                baseIndex = 1;
        }
        if (!baselineCore) {
            portAddress = 0x00005;
            trisAddress = 0x00085;
        } else {
            // Baseline devices with GP pins put the port at 0x06 and others at 0x05; TRIS is
            // placed 0x100 above, next to the baseline OPTION address.
            if (baseIndex == 1)
                portAddress = 0x00006;
            else
                portAddress = 0x00005;
            trisAddress = portAddress + 0x00100;
        }
        for (int i = 0; i < 8; i++)
            rbPinIndices[i] = findGroup("RB" + String.valueOf(i));
        if (rbPinIndices[0] < 0)
            rbPinIndices[0] = findGroup("INT");

    }


    /**
     * Adds one entry, or does nothing once 50 entries exist. The operands string holds up to two
     * letters, first then second. Example masks: "00000111DFFFFFFF" gives mask 0xFF00 and value
     * 0x0700; CLRW "0000000100000000" gives mask 0xFFFF and value 0x0100.
     */
    private static void addInstruction(String mnemonic, String operands, String encoding, int opcode) {
        if (instructionCount < instructionOpcodes.length) {
            mnemonic = mnemonic.toUpperCase().trim();
            encoding = encoding.toUpperCase().trim();
            instructionOpcodes[instructionCount] = opcode;
            mnemonics[instructionCount] = mnemonic;
            encodings[instructionCount] = encoding;
            firstOperandKinds[instructionCount] = (operands.length() > 0 ? (byte)operands.charAt(0) : 0);
            secondOperandKinds[instructionCount] = (operands.length() > 1 ? (byte)operands.charAt(1) : 0);
            encodingMasks[instructionCount] = 0;
            encodingValues[instructionCount] = 0;
            for (int i = 0, iCount = encoding.length(); i < iCount; i++) {
                char c = encoding.charAt(i);
                if (c == '0' || c == '1') {
                    encodingMasks[instructionCount] |= 1 << iCount - i - 1;
                }
                if (c == '1') {
                    encodingValues[instructionCount] |= 1 << iCount - i - 1;
                }
            }

            // Only the first entry of a mnemonic is recorded, as a type-2 entry whose index field
            // is its table position. For a pair this is the two-operand form, and a name already
            // taken by a register gets no mnemonic entry.
            if (!symbolTable.containsKey(mnemonic)) {
                symbolTable.put(mnemonic, packEntry(2, 0, instructionCount));
            }
            instructionCount++;
        }
    }


    // True when the entry, or a neighbouring entry with the same mnemonic, takes the given number of operands.
    public static boolean matchesOperandKinds(int instructionIndex, int operandCount) {
        boolean result = true;
        if (instructionIndex >= 0 && instructionIndex < instructionCount) {
            // The operand count is computed inline the same way getOperandCount does, for this
            // entry and for its same-mnemonic neighbours on each side.
            if (operandCount != (firstOperandKinds[instructionIndex] == 0 || secondOperandKinds[instructionIndex] == 0
                    ? (firstOperandKinds[instructionIndex] == 0 ? 0 : 1) : 2)
                    && (instructionIndex >= instructionCount - 1 || !mnemonics[instructionIndex].equals(mnemonics[instructionIndex + 1])
                    || (firstOperandKinds[instructionIndex + 1] == 0 || secondOperandKinds[instructionIndex + 1] == 0
                    ? (firstOperandKinds[instructionIndex + 1] == 0 ? 0 : 1) : 2) != operandCount)
                    && (instructionIndex <= 0 || !mnemonics[instructionIndex].equals(mnemonics[instructionIndex - 1])
                    || (firstOperandKinds[instructionIndex - 1] == 0 || secondOperandKinds[instructionIndex - 1] == 0
                    ? (firstOperandKinds[instructionIndex - 1] == 0 ? 0 : 1) : 2) != operandCount)) {
                result = false;
            }
        } else {
            // An index outside the table never matches.
            result = false;
        }

        return result;
    }


    /**
     * Splits string[begin, end) on commas into at most 20 trimmed, upper-cased tokens. When fewer
     * than 20 are found, nulls fill the rest. For example, "a, b" from 0 to 4 gives "A", "B" and 18
     * nulls.
     */
    private static String[] splitOperands(final String string, int begin, int end) {
        int length = 0;
        int tokenStart = begin;
        int position = begin;

        // position runs up to end inclusive so the text after the last comma is still emitted. The
        // character at end itself is never read.
        while (position <= end)
            if (position >= end || string.charAt(position) == ',') {
                // Once 20 tokens are stored, any text after them is dropped.
                if (length >= 20) {
                    break;
                }

                tokenBuffer[length] = string.substring(tokenStart, position).toUpperCase().trim();
                position++;
                tokenStart = position;
                length++;
            } else {
                position++;
            }

        while (length < 20) {
            tokenBuffer[length++] = null;
        }

        return tokenBuffer;
    }


    /**
     * Finds the first entry whose fixed bits match the word and packs its opcode number in the low
     * bits, the first operand from bit 8 and the second from bit 19; returns -1 when no entry
     * matches. Example on midrange: 0x0785 matches two-operand ADDWF before the one-operand form,
     * with F = 5 and D = 1, giving 1 + 0x500 + 0x80000 = 0x80501.
     */
    public static int decodeOperands(int instruction) {
        int index;

        for (index = 0; index < instructionCount && (encodingMasks[index] & instruction) != encodingValues[index]; ++index) {
        }

        if (index >= instructionCount) {
            return -1;
        } else {
            int secondOperand = 0;
            int firstOperand = 0;
            int length = encodings[index].length();

            // Operand bits are collected from the first pattern character to the last, so each
            // field keeps its bit order.
            for (int bit = 0; bit < length; ++bit) {
                char ch = encodings[index].charAt(bit);
                if (ch == firstOperandKinds[index]) {
                    firstOperand = firstOperand * 2 + ((1 << length - bit - 1 & instruction) == 0 ? 0 : 1);
                } else if (ch == secondOperandKinds[index]) {
                    secondOperand = secondOperand * 2 + ((1 << length - bit - 1 & instruction) == 0 ? 0 : 1);
                }
            }

            return instructionOpcodes[index] + (firstOperand << 8) + (secondOperand << 19);
        }
    }


    /**
     * Bits 0-15 hold the value, bits 16-25 a 10-bit index and bits 28-30 the type: 0 for a
     * register record, 1 for a bit name, 2 for a mnemonic. Example: packEntry(1, 0x03, 2) =
     * 0x10020003.
     */
    private static int packEntry(int type, int value, int extra) {
        return value & '\uffff' | (extra & 1023) << 16 | (type & 7) << 28;
    }


    /**
     * Keys are stored in upper case, so the symbol must be upper case to be found.
     */
    public static int lookupSymbol(final String symbol) {
        Object value = symbolTable.get(symbol);
        return value == null ? -1 : (Integer) value;
    }


    /**
     * Patterns are 16 characters whose top two are zero, leaving 14 significant bits. Pairs follow
     * the same ordering as the baseline table, and mnemonics present in both tables carry the same
     * opcode number.
     */
    private static void initMidrangeInstructions() {
        instructionCount = 0;
        addInstruction("ADDWF", "FD", "00000111dfffffff", 1);
        addInstruction("ADDWF", "F", "000001111fffffff", 1);
        addInstruction("ANDWF", "FD", "00000101dfffffff", 2);
        addInstruction("ANDWF", "F", "000001011fffffff", 2);
        addInstruction("CLRF", "F", "000000011fffffff", 3);
        addInstruction("CLRW", "", "0000000100000000", 4);
        addInstruction("COMF", "FD", "00001001dfffffff", 5);
        addInstruction("COMF", "F", "000010011fffffff", 5);
        addInstruction("DECF", "FD", "00000011dfffffff", 6);
        addInstruction("DECF", "F", "000000111fffffff", 6);
        addInstruction("DECFSZ", "FD", "00001011dfffffff", 7);
        addInstruction("DECFSZ", "F", "000010111fffffff", 7);
        addInstruction("INCF", "FD", "00001010dfffffff", 8);
        addInstruction("INCF", "F", "000010101fffffff", 8);
        addInstruction("INCFSZ", "FD", "00001111dfffffff", 9);
        addInstruction("INCFSZ", "F", "000011111fffffff", 9);
        addInstruction("IORWF", "FD", "00000100dfffffff", 10);
        addInstruction("IORWF", "F", "000001001fffffff", 10);
        addInstruction("MOVF", "FD", "00001000dfffffff", 11);
        addInstruction("MOVF", "F", "000010001fffffff", 11);
        addInstruction("MOVWF", "F", "000000001fffffff", 12);
        addInstruction("NOP", "", "0000000000000000", 13);
        addInstruction("RLF", "FD", "00001101dfffffff", 14);
        addInstruction("RLF", "F", "000011011fffffff", 14);
        addInstruction("RRF", "FD", "00001100dfffffff", 15);
        addInstruction("RRF", "F", "000011001fffffff", 15);
        addInstruction("SUBWF", "FD", "00000010dfffffff", 16);
        addInstruction("SUBWF", "F", "000000101fffffff", 16);
        addInstruction("SWAPF", "FD", "00001110dfffffff", 17);
        addInstruction("SWAPF", "F", "000011101fffffff", 17);
        addInstruction("XORWF", "FD", "00000110dfffffff", 18);
        addInstruction("XORWF", "F", "000001101fffffff", 18);
        addInstruction("BCF", "FB", "000100bbbfffffff", 19);
        addInstruction("BSF", "FB", "000101bbbfffffff", 20);
        addInstruction("BTFSC", "FB", "000110bbbfffffff", 21);
        addInstruction("BTFSS", "FB", "000111bbbfffffff", 22);
        addInstruction("ADDLW", "K", "00111110kkkkkkkk", 23);
        addInstruction("ANDLW", "K", "00111001kkkkkkkk", 24);
        addInstruction("CALL", "L", "00100LLLLLLLLLLL", 25);
        addInstruction("CLRWDT", "", "0000000001100100", 26);
        addInstruction("GOTO", "L", "00101LLLLLLLLLLL", 27);
        addInstruction("IORLW", "K", "00111000kkkkkkkk", 28);
        addInstruction("MOVLW", "K", "00110000kkkkkkkk", 29);
        addInstruction("RETFIE", "", "0000000000001001", 30);
        addInstruction("RETLW", "K", "00110100kkkkkkkk", 31);
        addInstruction("RETURN", "", "0000000000001000", 32);
        addInstruction("SLEEP", "", "0000000001100011", 33);
        addInstruction("SUBLW", "K", "00111100kkkkkkkk", 34);
        addInstruction("XORLW", "K", "00111010kkkkkkkk", 35);
    }

    /**
     * Example: "0C-4F" arrives as (0x0C, 0x50) and appends 68 addresses. Past 50 ranges, or with
     * bounds outside 0 to 2048, the range is dropped.
     */
    private static void addRange(int begin, int end) {
        if (rangeCount < 50 && begin >= 0 && end >= 0 && begin < 2048 && end <= 2048) {
            rangeStarts[rangeCount] = begin;
            rangeEnds[rangeCount] = end;
            while (begin < end) {
                gprAddresses[rangeWriteIndex++] = begin++;
            }
            rangeCount++;

        }
    }


    /**
     * Each "[...]" becomes one group, and groups beyond 64 are dropped.
     */
    private static void parseGroups(final String block, boolean parse) {
        int length = block.length();
        groupCount = 0;

        // each bracketed group is stored upper-cased and wrapped in commas for findGroup
        int start = 0;
        int i = 0;
        while (i < length) {
            char ch = block.charAt(i);
            if (ch == '[') {
                start = i + 1;
            }
            if (ch == ']') {
                if (groupCount >= 64) {
                    return;
                }
                groups[groupCount++] = "," + block.substring(start, i).toUpperCase().trim() + ",";
                i++;
                start = i;
            } else {
                i++;
            }
        }
    }


    /**
     * A negative input, such as lookupSymbol's result for a missing name, gives -1.
     */
    public static int getType(int value) {
        return value < 0 ? -1 : value >> 28 & 7;
    }


    /**
     * Returns the first group that holds the name as a whole comma-delimited item. Groups are
     * upper case, so the name must be too. Example: "RA1" is found in ",RA1,AN1," but not in
     * ",RA10,".
     */
    public static int findGroup(final String name) {
        final String key = "," + name + ",";

        for (int i = 0; i < groupCount; ++i) {
            if (groups[i].indexOf(key) >= 0) {
                return i;
            }
        }

        return -1;
    }


    /**
     * Positions begin to end inclusive map to consecutive addresses from base, clamped to 0..2047.
     * Example: "8C-CF=0C" maps 0xA0 to 0x20.
     */
    private static void fillAddressMap(int begin, int end, int base) {
        for (int position = begin; position <= end && position < 2048; position++) {
            addressAliases[position] = position + base - begin;
            if (addressAliases[position] < 0) {
                addressAliases[position] = 0;
            }
            if (addressAliases[position] >= 2048) {
                addressAliases[position] = 2047;
            }
        }
    }


    /**
     * For type-0 and type-1 entries this is the register address.
     */
    public static int getLowWord(int value) {
        return value & '\uffff';
    }


    /**
     * Each "[name, hexvalue, ..., aliases]" record becomes a type-0 entry. Records with an empty
     * or negative-parsing value, or an already-known name, are skipped. symbolTable is not
     * cleared, so earlier definitions win.
     */
    private static void parseRegisterRecords(String block) {
        sfrCount = 0;
        int length = block.length();
        int recordStart = 0;

        for (int position = 0; position < length; ++position) {
            char character = block.charAt(position);
            if (character == '[') {
                recordStart = position;
            } else if (character == ']') {
                // recordStart now indexes the first character after '['. Without a new '[', the next
                // record starts after the previous ']'.
                ++recordStart;
                String[] parts = splitOperands(block, recordStart, position);
                if (parts[0] != null && parts[0].length() > 0 && parts[1] != null) {
                    if (parts[1].length() <= 0) {
                        recordStart = position;
                    } else if (symbolTable.containsKey(parts[0])) {
                        recordStart = position;
                    } else {
                        int value = NumberCodec.parseHex(parts[1]);
                        if (value < 0) {
                            recordStart = position;
                        } else {
                            // A type-0 entry keeps the address as its value and the record index
                            // as its index, pointing into recordNames and recordValues.
                            symbolTable.put(parts[0], packEntry(0, value, sfrCount));
                            recordNames[sfrCount] = parts[0];
                            recordValues[sfrCount++] = value;

                            // aliases in fields 3..10 name the bits 7..0 of the record
                            for (int i = 3; i < 11; ++i) {
                                if (parts[i] != null && parts[i].length() > 0 && !symbolTable.containsKey(parts[i])) {
                                    // The bit entry keeps the register address as its value and
                                    // the bit number as its index, so field 3 gets 7 and field 10
                                    // gets 0.
                                    symbolTable.put(parts[i], packEntry(1, value, 7 - i + 3));
                                }
                            }
                            recordStart = position;
                        }
                    }
                } else {
                    recordStart = position;
                }
            }
        }

    }

    /**
     * Bits 16-25: the record index for type 0, the bit number for type 1, the table position for
     * type 2.
     */
    public static int getIndex(int value) {
        return value >> 16 & 1023;
    }

    /**
     * Gives a register address only for type-0 entries; returns -1 for a missing name, a bit name
     * or a mnemonic.
     */
    private static int lookupDirect(final String key) {
        Object value = symbolTable.get(key);

        if (value == null) {
            return -1;
        } else {
            int entry = (Integer) value;
            return getType(entry) == 0 ? getLowWord(entry) : -1;
        }
    }

    /**
     * Same bits as getIndex.
     */
    public static int getRecordIndex(int value) {
        return getIndex(value);
    }

    /**
     * Same bits as getIndex.
     */
    public static int getEntryIndex(int value) {
        return getIndex(value);
    }

}
