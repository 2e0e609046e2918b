package wali.picsimulator;

import java.util.HashMap;

public class PicDeviceTable {


    public static String text = "";
    public static int selectedDevice = -1;
    public static int programWords[] = new int[2048];
    public static String[] recordNames = new String[120];
    public static int[] recordValues = new int[120];
    public static int fileRegisterSize = 512;
    public static int memorySize = 2048;
    public static String groups[] = new String[64];
    public static int groupCount = 0;
    public static int[] addressAliases = new int[2048];
    public static int[] entryBases = new int[50];
    public static String[] encodings = new String[50];
    public static byte[] firstOperandKinds = new byte[50];
    public static byte[] secondOperandKinds = new byte[50];
    public static int[] encodingMasks = new int[50];
    public static int[] encodingValues = new int[50];
    public static int instructionCount = 0;
    /**
     * Every call of splitOperands overwrites and returns this same array, so a caller must finish
     * with one result before splitting again.
     */
    private static String[] tokenBuffer = new String[20];


    /**
     * Splits string[begin, end) on commas into at most 20 trimmed, upper-cased tokens. When fewer
     * than 20 are found, a null follows the last one. For example, "a, b" from 0 to 4 gives "A",
     * "B", null.
     */
    private static String[] splitOperands(final String string, int begin, int end) {
        int length = 0;
        int tokenStart = begin;
        int Counter = begin;

        // Counter runs up to end inclusive so the text after the last comma is still emitted. The
        // character at end itself is never read.
        while (Counter <= end)
            if (Counter >= end || string.charAt(Counter) == ',') {
                if (length >= 20) {
                    break;
                }

                tokenBuffer[length] = string.substring(tokenStart, Counter).toUpperCase().trim();
                Counter++;
                tokenStart = Counter;
                length++;
            } else {
                Counter++;
            }

        if (length < 20) {
            tokenBuffer[length] = null;
        }

        return tokenBuffer;
    }


    /**
     * Returns -1 when no encoding matches. Otherwise it returns the entry base with the operand
     * bits packed above it: first-kind bits from bit 8 and second-kind bits from bit 19.
     */
    public static int decodeOperands(int instruction) {
        int index;

        for (index = 0; index < instructionCount && (encodingMasks[index] & instruction) != encodingValues[index]; ++index) {
        }

        if (index >= instructionCount) {
            return -1;
        } else {
            int code0 = 0;
            int code1 = 0;
            int length = encodings[index].length();

            for (int bit = 0; bit < length; ++bit) {
                char ch = encodings[index].charAt(bit);
                if (ch == firstOperandKinds[index]) {
                    // Encoding characters run from the most significant bit down, so character
                    // "bit" covers instruction bit length-bit-1.
                    code1 = code1 * 2 + ((1 << length - bit - 1 & instruction) == 0 ? 0 : 1);
                } else if (ch == secondOperandKinds[index]) {
                    code0 = code0 * 2 + ((1 << length - bit - 1 & instruction) == 0 ? 0 : 1);
                }
            }

            // For example, if the first-kind bits read 101 (5) and the second-kind bits read 1,
            // the base gains 5<<8 + 1<<19 = 1280 + 524288.
            return entryBases[index] + (code1 << 8) + (code0 << 19);
        }
    }


    /**
     * Layout: value in bits 0..15, extra in bits 16..25 (0..1023), type in bits 28..30. For
     * example, packEntry(1, 0x0C, 5) = 0x1005000C.
     */
    private static int packEntry(int type, int value, int extra) {
        return value & '\uffff' | (extra & 1023) << 16 | (type & 7) << 28;
    }


    public static int lookupSymbol(final String symbol) {
        Object value = mnemonicIndex.get(symbol);
        return value == null ? -1 : (Integer) value;
    }

    public static HashMap<String, Integer> mnemonicIndex = new HashMap<String, Integer>(470);

    private static void initInstructions() {
        // Order matters: decodeOperands returns the first entry whose masked bits match.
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

    public static int eepromAddress = 0;
    public static int[] rangeStarts = new int[50];
    public static int[] rangeEnds = new int[50];
    public static int interruptFlags = 0;
    public static int rangeWriteIndex = 0;
    /**
     * Ranges outside 0..2048 are ignored, as are any beyond the 50th. A range with begin >= end is
     * still recorded but appends no words.
     */
    private static void addRange(int begin, int end) {
        if (interruptFlags < 50 && begin >= 0 && end >= 0 && begin < 2048 && end <= 2048) {
            rangeStarts[interruptFlags] = begin;
            rangeEnds[interruptFlags] = end;
            while (begin < end) {
                // end is exclusive: addRange(4, 7) appends 4, 5, 6.
                programWords[rangeWriteIndex++] = begin++;
            }
            interruptFlags++;

        }
    }


    /**
     * groupCount is reset, and any groups beyond 64 are dropped.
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
     * A negative value (a lookup miss of -1) gives -1, so it never reads as type 0.
     */
    public static int getType(int value) {
        return value < 0 ? -1 : value >> 28 & 7;
    }


    /**
     * Only whole comma-separated names match, so "X" is found in ",X,Y," but not in ",XY,". The
     * name must already be upper-case and trimmed.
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
     * end is inclusive, and targets are clamped to 0..2047. For example, begin 10, end 12, base
     * 100 maps 10..12 to 100..102.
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
     * A miss of -1 yields 65535, so test for -1 before calling this.
     */
    public static int getLowWord(int value) {
        return value & '\uffff';
    }


    /**
     * Each "[name, hexvalue, ..., aliases]" record becomes a type-0 entry. Records with an empty
     * or negative-parsing value, or an already-known name, are skipped. mnemonicIndex is not
     * cleared, so earlier definitions win.
     */
    private static void registerInstructions(String block) {
        eepromAddress = 0;
        int length = block.length();
        int brackets = 0;

        for (int Counter = 0; Counter < length; ++Counter) {
            char character = block.charAt(Counter);
            if (character == '[') {
                brackets = Counter;
            } else if (character == ']') {
                // brackets now indexes the first character after '['. Without a new '[', the next
                // record starts after the previous ']'.
                ++brackets;
                String[] parts = splitOperands(block, brackets, Counter);
                if (parts[0] != null && parts[0].length() > 0 && parts[1] != null) {
                    if (parts[1].length() <= 0) {
                        brackets = Counter;
                    } else if (mnemonicIndex.containsKey(parts[0])) {
                        brackets = Counter;
                    } else {
                        int value = NumberCodec.parseHex(parts[1]);
                        if (value < 0) {
                            brackets = Counter;
                        } else {
                            // extra holds the record's position in recordNames and recordValues.
                            mnemonicIndex.put(parts[0], packEntry(0, value, eepromAddress));
                            recordNames[eepromAddress] = parts[0];
                            recordValues[eepromAddress++] = value;

                            // aliases in fields 3..10 name the bits 7..0 of the record
                            for (int i = 3; i < 11; ++i) {
                                if (parts[i] != null && parts[i].length() > 0 && !mnemonicIndex.containsKey(parts[i])) {
                                    mnemonicIndex.put(parts[i], packEntry(1, value, 7 - i + 3));
                                }
                            }
                            brackets = Counter;
                        }
                    }
                } else {
                    brackets = Counter;
                }
            }
        }

    }

    /**
     * For type 0 this is the record position; for type 1 it is the bit number 0..7.
     */
    public static int getIndex(int value) {
        return value >> 16 & 1023;
    }

    private static int lookupDirect(final String key) {
        Object value = mnemonicIndex.get(key);

        if (value == null) {
            return -1;
        } else {
            int entry = (Integer) value;
            // Bit aliases (type 1) return -1 here.
            return getType(entry) == 0 ? getLowWord(entry) : -1;
        }
    }

    public static int getRecordIndex(int value) {
        return getIndex(value);
    }

    public static int getEntryIndex(int value) {
        return getIndex(value);
    }

}
