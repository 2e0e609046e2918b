/*
 * Assembles PIC source text in two passes, with all state held in static fields, so each run
 * overwrites the results of the previous one. assemble resets the tables and tokenizes the source;
 * firstPass then finds the directive or mnemonic on each line, assigns one address per DB, DW or
 * instruction and defines labels and EQU symbols. After a device is selected, secondPass encodes
 * those lines into 16-bit words. The results are per-line arrays indexed by source line, together
 * with a symbol list and numbered error and warning messages that callers read through the
 * getters.
 */
package wali.picsimulator;

import java.util.HashMap;
import java.util.Map;

class PicAssembler {
	// Per line: status bits in the low byte, message index in bits 8-14.
	public static int[] lineFlags = new int[0x7d0];

	/**
	 * Address of each source line, or -1 when the line occupies none; sized, like its siblings,
	 * for 0x7d0 (2000) lines.
	 */
	public static int[] lineAddresses = new int[0x7d0];
	/**
	 * Encoded 16-bit word of each source line, or -1 when none was produced.
	 */
	public static int[] lineCodes = new int[0x7d0];
	/**
	 * Maps a symbol name to a value string, which may be a number, another name or a
	 * device-defined name; symbolNames keeps insertion order for index-based access, capped at
	 * 500.
	 */
	private static HashMap<String, String> symbols = new HashMap<String, String>(500);
	private static String[] symbolNames = new String[500];
	private static int symbolCount = 0;
	public static int getSymbolCount() {
		return symbolCount;
	}

	/**
	 * Each list holds at most 50 texts, and the slot number is stored in bits 8-14 of the line's
	 * flags.
	 */
	private static String[] errorMessages = new String[50];
	private static int errorCount = 0;
	private static String[] warningMessages = new String[50];
	private static int warningCount = 0;
	public static String statusMessage = "Successfully compiled";
	/**
	 * Returns 0 only when a named processor is unknown; a run with errors still returns 1 and
	 * reports them in statusMessage. defaultProcessor is used when the source names none.
	 */
	public static int assemble(String source, String defaultProcessor) {
		// F and W are predefined as 1 and 0 so that destination operands resolve to numbers.
		symbols.clear();
		symbols.put("F", "1");
		symbols.put("W", "0");
		SourceTokenizer.tokenize(source);
		symbolCount = 0;
		errorCount = 0;
		warningCount = 0;
		for(int i = 0; i < 0x7d0; i++) {
			lineFlags[i] = 0;
			lineAddresses[i] = -1;
			lineCodes[i] = -1;
			lineFlags[i] = 0;
		}
		statusMessage = "Not compiled !!!";
		// While this flag is true, resolveSymbol does not consult the device table, because no
		// device has been selected yet.
		firstPass = true;
		processorName = "";
		firstPass();
		firstPass = false;
		if(processorName.length() <= 0) {
			processorName = defaultProcessor;
		}
		else {
			// tmp is used only in the error text: a leading dot and any extension are removed,
			// e.g. "P16F84.INC" becomes "P16F84".
			String tmp = processorName;
			if(tmp.indexOf(".") == 0) {
				tmp = tmp.substring(1);
			}
			if(tmp.indexOf(".") > 0) {
				tmp = tmp.substring(0, tmp.indexOf("."));
			}
			String processorNameOk = PicDeviceTable.normalizeDeviceName(processorName);
			if(processorNameOk.length() <= 0) {
				statusMessage = "Error: processor " + tmp + " not found !!!";
				return 0;
			}
			else {
				processorName = processorNameOk;
			}
		}
		PicDeviceTable.selectDevice(processorName, true);
		secondPass();
		// The reported name replaces its first three characters with "P", e.g. "PIC16F84" becomes
		// "P16F84"; names of three characters or fewer are kept as they are.
		String outputProcessor = PicDeviceTable.selectedDevice;
		if(outputProcessor.length() > 3) {
			outputProcessor = "P" + outputProcessor.substring(3);
		}
		// Errors take precedence in the status text; warnings are only counted when there are no
		// errors.
		if(errorCount > 0) {
			statusMessage = String.valueOf(errorCount) + " errors !!!";
		}
		else {
			if(warningCount > 0) {
				statusMessage = String.valueOf(warningCount) + " warnings !!!";
			}
			else statusMessage = ("No error");
		}
		statusMessage = statusMessage + " using " + outputProcessor;
		return 1;
	}
	public static String getSymbolName(int index) {
		if((index >= 0) && (index < symbolCount)) {
			return symbolNames[index];
		}
		return "";
	}
	/**
	 * Resolves one level of indirection: numbers are returned unchanged, and a symbol with a
	 * numeric value returns that value. Otherwise the mapped name, or the token itself, is looked
	 * up in the device table during the second pass only, where type 1 yields the entry index and
	 * type 0 yields the low word. Anything still unresolved is returned as text, so callers detect
	 * failure with parseNumber below 0.
	 */
	private static String resolveSymbol(String token) {
		if(NumberCodec.parseNumber(token) < 0) {
			String result = symbols.get(token);
			if(result != null) {
				if(NumberCodec.parseNumber(result) >= 0) {
					token = result;
					return token;
				}
				token = result;
			}
			if(!firstPass) {
				int pendingWord = PicDeviceTable.lookupSymbol(token);
				if(pendingWord >= 0) {
					int type = PicDeviceTable.getType(pendingWord);
					if(type == 1) {
						token = String.valueOf(PicDeviceTable.getEntryIndex(pendingWord));
					}
					else if(type == 0) {
						token = String.valueOf(PicDeviceTable.getLowWord(pendingWord));
					}
				}
			}
		}
		return token;
	}
	public static String getMessage(boolean errors, int index) {
		// Flag-stored indexes at or above 50, including the 0x7f overflow marker, get the generic
		// overflow text.
		if(index >= 0x32) {
			return errors ? "So many errors. Check the above errors. !!!" : "So many warnings. Check the above errors !!! ";
		}
		return errors ? errorMessages[index] : warningMessages[index];
	}
	/**
	 * Each line records only its latest message. An error clears the warning bit and any earlier
	 * index, because &= 0xfe also clears bits 8 and up. For example, the third error sets bits
	 * 0x0202, and from the fiftieth error onward the index is set to 0x7f. A warning is ignored on
	 * a line that already has an error.
	 */
	private static void addMessage(boolean errors, int index, String msg) {
		if(errors) {
			lineFlags[index] &= 0xfe;
			lineFlags[index] |= 0x2;
			if(errorCount >= 0x32) {
				lineFlags[index] |= 0x7f00;
			}
			else {
				lineFlags[index] |= errorCount << 8;
				errorMessages[(errorCount++)] = msg;
			}
		}
		else if((lineFlags[index] & 0x2) == 0) {
			lineFlags[index] &= 255;
			lineFlags[index] |= 1;
			if(warningCount >= 0x32) {
				lineFlags[index] |= 0x7f00;
			}
			else {
				lineFlags[index] |= warningCount << 8;
				warningMessages[(warningCount++)] = msg;
			}
		}
	}
	/**
	 * Returns false and defines nothing when the table is full, the name is empty, the name equals
	 * its own value (as in "X equ X") or the name is numeric. The value is resolved one level at
	 * definition time. Redefining an existing name overwrites it and adds a warning when line is
	 * non-negative, but still returns true.
	 */
	private static boolean defineSymbol(int line, String caps, String lineCaps) {
		if((symbolCount >= 500) || (caps == null) || (caps.length() <= 0)) {
			return false;
		}
		if((lineCaps != null) && (caps.equals(lineCaps))) {
			return false;
		}
		if(NumberCodec.parseNumber(caps) >= 0) {
			addMessage(true, line, "Invalid label or equ name \"" + caps + "\"");
			return false;
		}
		String value = resolveSymbol(lineCaps);
		if(symbols.containsKey(caps)) {
			symbols.put(caps, value);
			if(line >= 0) {
				addMessage(false, line, "Symbol '" + caps + "' already declared !!!");
			}
		} else {
			// Patches forward references: after "A equ B" and then "B equ 5", A's stored value
			// becomes "5".
			if(symbols.containsValue(caps)) {
				for(Map.Entry<String, String> entry : symbols.entrySet()) {
					if(entry.getValue().equals(caps)) {
						symbols.put(entry.getKey(), value);
					}
				}
			}
			symbols.put(caps, value);
			if(symbolCount < 500) {
				symbolNames[(symbolCount++)] = caps;
			}
		}

		return true;
	}
	public static String getSymbolValue(int index) {
		if((index < 0) || (index >= symbolCount)) {
			return "";
		}
		String value = symbols.get(symbolNames[index]);

		if(value == null) {
			return "";
		}
		return value;
	}

	/**
	 * Keeps origAddress as a running location counter and scans each line's tokens from left to
	 * right until the first directive or mnemonic. That token's position j decides which tokens
	 * are labels, names or operands. Flag 8 marks lines that emit no code, 16 marks lines from END
	 * onward and 32 marks multi-token lines with no keyword.
	 */
	private static void firstPass() {
		symbolCount = 0;
		errorCount = 0;
		warningCount = 0;
		int lineCount = SourceTokenizer.getLineCount();
		int origAddress = 0;
		for(int i = 0; i < lineCount; i++) {
			int lineTokenCount = SourceTokenizer.getLineTokens(i);
			if(lineTokenCount > 0) {
				if((SourceTokenizer.lineTokens[0].equals("END")) || (SourceTokenizer.lineTokens[0].equals(".END"))) {
					for(; i < lineCount; i++) {
						lineFlags[i] = 16;
					}
					return;
				}
				int j;
				for(j = 0; j < lineTokenCount; j++) {
					// Numeric tokens, and symbols that already resolve to numbers, are skipped
					// while searching for the keyword.
					String caps = resolveSymbol(SourceTokenizer.lineTokens[j]);
					if(NumberCodec.parseNumber(caps) < 0) {
						if((caps.equals("ORG")) || (caps.equals(".ORG"))) {
							lineFlags[i] = 8;
							// Counting org itself, the line must hold two or three tokens from org
							// onward: "org addr" or "org addr label".
							if((lineTokenCount - j < 2) || (lineTokenCount - j > 3)) {
								addMessage(true, i,
										"Parameter mismatch for \"org\" !!! Supported:\norg addr\norg addr label\nlabel org addr");
								break;
							}
							if(j > 1) {
								addMessage(true, i,
										"Misplaced org !!!\nSupported formats:\norg addr\nlabel org addr\norg label addr");
								break;
							}
							// The first pass does not consult the device table, so a symbolic
							// address can only use symbols defined on earlier lines.
							int tmp = NumberCodec.parseNumber(SourceTokenizer.lineTokens[(j + 1)]);
							if(tmp >= 0) {
								origAddress = tmp;
							}
							else {
								String unconfirmedOrigAddress = resolveSymbol(SourceTokenizer.lineTokens[(j + 1)]);
								tmp = NumberCodec.parseNumber(unconfirmedOrigAddress);
								if(tmp >= 0) {
									origAddress = tmp;
								}
								else {
									addMessage(true, i, "Invalid address \"" + unconfirmedOrigAddress + "\"");
								}
							}
							if(tmp >= 0) {
								lineAddresses[i] = origAddress;
							}
							// Both label forms, "org addr label" and "label org addr", bind the
							// label to the new origin.
							if(lineTokenCount - j == 3) {
								defineSymbol(i, SourceTokenizer.lineTokens[(j + 2)], String.valueOf(origAddress));
							}
							if(j > 0) {
								defineSymbol(i, SourceTokenizer.lineTokens[(j - 1)], String.valueOf(origAddress));
							}
							break;
						}
						if((caps.equals("EQU")) || (caps.equals(".EQU"))) {
							lineFlags[i] = 8;
							// The position of EQU selects the form: j=0 is "equ name value", j=1
							// with three tokens is "name equ value", j=1 with four tokens is
							// "label equ name value", and j=2 is "label name equ value".
							if(j == 0) {
								if(lineTokenCount != 3) {
									addMessage(true, i,
											"Parameter mismatch for \"EQU\"\nSupported formats:\nname equ value\nequ name value\nlabel name equ value\nlabel equ name value");
									break;
								}
								defineSymbol(i, SourceTokenizer.lineTokens[1], SourceTokenizer.lineTokens[2]);
								break;
							}
							if(j == 1) {
								if(lineTokenCount == 3) {
									defineSymbol(i, SourceTokenizer.lineTokens[0], SourceTokenizer.lineTokens[2]);
									break;
								}
								if(lineTokenCount == 4) {
									// The leading label only gets a line address if it was
									// actually defined.
									if(defineSymbol(i, SourceTokenizer.lineTokens[0], String.valueOf(origAddress))) {
										lineAddresses[i] = origAddress;
									}
									defineSymbol(i, SourceTokenizer.lineTokens[2], SourceTokenizer.lineTokens[3]);
									break;
								}
								addMessage(true, i,
										"Parameter mismatch for \"EQU\"\nSupported formats:\nname equ value\nequ name value\nlabel name equ value\nlabel equ name value");
								break;
							}
							if(j == 2) {
								if(lineTokenCount != 4) {
									addMessage(true, i,
											"Parameter mismatch for \"EQU\"\nSupported formats:\nname equ value\nequ name value\nlabel name equ value\nlabel equ name value");
									break;
								}
								if(defineSymbol(i, SourceTokenizer.lineTokens[0], String.valueOf(origAddress))) {
									lineAddresses[i] = origAddress;
								}
								defineSymbol(i, SourceTokenizer.lineTokens[1], SourceTokenizer.lineTokens[3]);
								break;
							}
							addMessage(true, i,
									"Misplaced \"EQU\"\nSupported formats:\nname equ value\nequ name value\nlabel name equ value\nlabel equ name value");
							break;
						}
						if((caps.equals("DB")) || (caps.equals(".DB")) || (caps.equals("DW")) || (caps.equals(".DW"))) {
							if(j > 1) {
								addMessage(true, i, "Misplaced \"DB\"\nSupported formats:\ndb val1,val2\nlabel db val1,val2");
								lineFlags[i] |= 8;
								break;
							}
							if(j == 1) {
								if(defineSymbol(i, SourceTokenizer.lineTokens[0], String.valueOf(origAddress))) {
									lineAddresses[i] = origAddress;
								}
							}
							// Every DB or DW takes exactly one address; DB packs up to two bytes
							// into one word. Too many operands are reported but still allocate the
							// address.
							int dataCount = lineTokenCount - j - 1;
							if(dataCount <= 0) {
								// Flag 8 makes secondPass skip this line, so it never reads a
								// missing operand.
								lineFlags[i] |= 8;
								addMessage(true, i, "There must be data after DB/DW !!!\nExample: DB 0x20,0x30");
								break;
							}
							if((caps.equals("DB")) || (caps.equals(".DB"))) {
								if(dataCount > 2) {
									addMessage(true, i, "So many parameters after \"DB\" !!!\nFor more than two parameters, break them into multiple \"DB\"s");
								}
								lineAddresses[i] = origAddress;
								origAddress++;
								break;
							}
							if(dataCount > 1) {
								addMessage(true, i,
										"More than one parameter after \"DW\" !!!\nFor more than one parameter, break them into multiple \"DW\"s.");
							}
							lineAddresses[i] = origAddress;
							origAddress++;
							break;
						}
						if((caps.equals("PROCESSOR")) || (caps.equals(".PROCESSOR")) || (caps.equals("INCLUDE")) || (caps.equals(".INCLUDE"))) {
							lineFlags[i] |= 8;
							if(j >= lineTokenCount - 1) {
								addMessage(true, i, "Misplaced \"" + caps + "\" !!!");
								break;
							}
							String processor = PicDeviceTable.normalizeDeviceName(SourceTokenizer.lineTokens[(j + 1)]);
							// The first device name that is recognized wins. The raw token is
							// stored here and normalized later in assemble, and an unknown name
							// only produces a warning.
							if((processorName.length() <= 0) && (processor.length() > 0)) {
								processorName = SourceTokenizer.lineTokens[(j + 1)];
							}
							if(processor.length() == 0) {
								addMessage(false, i, "File \"" + SourceTokenizer.lineTokens[(j + 1)] + "\" not found !!!");
							}
							break;
						}
						if("|ADDWF|ANDWF|CLRF|CLRW|COMF|DECF|DECFSZ|INCF|INCFSZ|IORWF|MOVF|MOVWF|NOP|RLF|RRF|SUBWF|SWAPF|XORWF|BCF|BSF|BTFSC|BTFSS|ADDLW|ANDLW|CALL|CLRWDT|GOTO|IORLW|MOVLW|RETFIE|OPTION|RETLW|RETURN|SLEEP|SUBLW|TRIS|XORLW|"
								.indexOf("|" + caps + "|") >= 0) {
							if(j > 1) {
								addMessage(true, i,
										"Misplaced instruction \"" + caps + "\"" + "\n" + "Supported formats:" + "\n" + "instr op1 op2" + "\n" + "label instr op1 op2");
								lineFlags[i] |= 8;
								break;
							}
							if(j == 1) {
								defineSymbol(i, SourceTokenizer.lineTokens[0], String.valueOf(origAddress));
							}
							lineAddresses[i] = origAddress;
							origAddress++;
							break;
						}
					}
				}
				// No keyword was found: a single token is a bare label at the current address,
				// while longer lines get flag 32 and are skipped later without any message.
				if(j >= lineTokenCount) {
					if(lineTokenCount == 1) {
						if(defineSymbol(i, SourceTokenizer.lineTokens[0], String.valueOf(origAddress))) {
							lineAddresses[i] = origAddress;
						}
						lineFlags[i] |= 8;
					}
					else {
						lineFlags[i] |= 8;
						lineFlags[i] |= 32;
					}
				}
			}
			else {
				lineFlags[i] = 8;
			}
		}
	}

	/**
	 * Shared with resolveSymbol: true only while firstPass runs.
	 */
	private static boolean firstPass = true;
	private static String processorName = "";
	private static void secondPass() {
		int lineCount = SourceTokenizer.getLineCount();
		for(int i = 0; i < lineCount; i++) {
			// 0x3a combines flags 2, 8, 16 and 32, so lines with errors, without code, after END
			// or unrecognized are skipped, while warning-only lines are still encoded.
			if((lineFlags[i] & 0x3a) != 0) {
				continue;
			}
			int lineTokenCount = SourceTokenizer.getLineTokens(i);
			if(lineTokenCount > 0) {
				if((SourceTokenizer.lineTokens[0].equals("END")) || (SourceTokenizer.lineTokens[0].equals(".END"))) {
					break;
				}

				for(int j = 0; j < lineTokenCount; j++) {
					// Tokens are compared here without resolution, unlike in the first pass.
					String caps = SourceTokenizer.lineTokens[j];

					if((caps.equals("DB")) || (caps.equals(".DB"))) {
						int dataCount = lineTokenCount - j - 1;
						String firstData = resolveSymbol(SourceTokenizer.lineTokens[(j + 1)]);
						String secondData = "0";
						if(dataCount > 1) {
							secondData = resolveSymbol(SourceTokenizer.lineTokens[(j + 2)]);
						}
						int b = NumberCodec.parseNumber(firstData);
						int a = NumberCodec.parseNumber(secondData);
						if((b < 0) || (a < 0)) {
							if(b < 0) {
								addMessage(true, i, "Invalid number '" + firstData + "' !!!");
							}
							else if(a < 0) {
								addMessage(true, i, "Invalid number '" + secondData + "' !!!");
							}
							b = a = 0;
						}
						else if((b >= 256) || (a >= 256)) {
							if(b >= 256) {
								addMessage(true, i, "Too big value '" + b + "'\nMax value for DB is 255");
							}
							else if(a >= 256) {
								addMessage(true, i, "Too big value '" + a + "'\nMax value for DB is 255");
							}
						}
						// The second byte goes high and the first byte low, e.g. "DB 0x20,0x30"
						// gives 0x3020. An invalid number zeroes both bytes, and an oversized
						// value is reported and then masked, e.g. 0x1FF is stored as 0xFF.
						lineCodes[i] = ((a & 0xFF) << 8 | b & 0xFF);
						break;
					}
					if((caps.equals("DW")) || (caps.equals(".DW"))) {
						String firstData = resolveSymbol(SourceTokenizer.lineTokens[(j + 1)]);
						int b = NumberCodec.parseNumber(firstData);
						if(b < 0) {
							addMessage(true, i, "Invalid number '" + firstData + "' !!!");
							b = 0;
						}
						else if(b >= 65536) {
							addMessage(true, i, "So big number '" + b + "' !!!" + "\n" + "Max value after DW is " + "65535");
						}
						// An oversized value is reported but still stored masked, e.g. 70000
						// becomes 4464.
						lineCodes[i] = (b & 0xFFFF);
						break;
					}
					if("|ADDWF|ANDWF|CLRF|CLRW|COMF|DECF|DECFSZ|INCF|INCFSZ|IORWF|MOVF|MOVWF|NOP|RLF|RRF|SUBWF|SWAPF|XORWF|BCF|BSF|BTFSC|BTFSS|ADDLW|ANDLW|CALL|CLRWDT|GOTO|IORLW|MOVLW|RETFIE|OPTION|RETLW|RETURN|SLEEP|SUBLW|TRIS|XORLW|"
							.indexOf("|" + caps + "|") >= 0) {
						// Set to 0 first, so an instruction line that fails a later check keeps
						// code 0 instead of -1.
						lineCodes[i] = 0;
						int instructionIndex = PicDeviceTable.lookupSymbol(caps);
						if(instructionIndex < 0) {
							addMessage(true, i, "Instruction \"" + caps + "\" is not supported for this device !!!");
							lineFlags[i] |= 8;
							break;
						}
						if(caps.equals("MOVLW")) {
						}
						int code = PicDeviceTable.getRecordIndex(instructionIndex);
						int dataCount = lineTokenCount - j - 1;
						// A wrong operand count also clears the line's address to -1.
						if(!PicDeviceTable.matchesOperandKinds(code, lineTokenCount - j - 1)) {
							addMessage(true, i, "Wrong number of inputs for instruction \"" + caps + "\"");
							lineFlags[i] |= 8;
							lineAddresses[i] = -1;
							break;
						}

						String firstData = dataCount > 0 ? resolveSymbol(SourceTokenizer.lineTokens[(j + 1)]) : "";
						String secondData = dataCount > 1 ? resolveSymbol(SourceTokenizer.lineTokens[(j + 2)]) : "";
						int a = dataCount > 0 ? NumberCodec.parseNumber(firstData) : -1;
						int b = dataCount > 1 ? NumberCodec.parseNumber(secondData) : -1;
						// The second operand is checked first, so when both operands are undefined
						// only the second is reported.
						if((dataCount > 1) && (b < 0)) {
							addMessage(true, i, "Undefined symbol '" + secondData + "' !!!");
							break;
						}
						if((dataCount > 0) && (a < 0)) {
							addMessage(true, i, "Undefined symbol '" + firstData + "' !!!");
							break;
						}
						int type1 = dataCount > 0 ? PicDeviceTable.firstOperandKinds[code] : 0;
						int type2 = dataCount > 1 ? PicDeviceTable.secondOperandKinds[code] : 0;
						// For operand kind 70, the original token and its resolved value are
						// passed to AsmEditor.addHint.
						if(type1 == 70) {
							AsmEditor.addHint(SourceTokenizer.lineTokens[(j + 1)], a);
						}
						
						int instructionByte = PicDeviceTable.encodeInstruction(code, a, b);

						// A set 0x200000 bit in the encoder result is reported using the second
						// operand's text, and only the low 16 bits are stored.
						if((0x200000 & instructionByte) != 0) {
							addMessage(true, i, "Too large parameter \"" + secondData + "\"");
						}
						lineCodes[i] = (instructionByte & 0xFFFF);
						break;
					}
				}
			}
		}
	}
}
