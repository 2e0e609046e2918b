package wali.picsimulator;

/**
This class simulates the Pic microcontroller CPU.
*/

public class PicCpu {

/**
Program counter. Set to -1 when no instruction is left.
*/
public static int pc=0;
/**
Index of the next loaded instruction.
*/
public static int nextIndex=0;
private static boolean interruptPending=false;
private static boolean sleeping=false;
/**
Number of loaded instructions.
*/
public static int decodeCount=0;
/**
Instruction addresses.
*/
public static int[] instructionAddresses=new int[2000];
/**
Encoded instructions.
*/
public static int[] instructionCodes=new int[2000];
private static int wReg=0;
private static int[] callStack=new int[8];
private static int stackSize=0;
// Register file.
private static int[] registers=new int[2048];
private static int[] portLatches=new int[8]; //Current port input data
// Values returned for reading port inputs.
private static int[] portValues=new int[8];

/**
Read special purpose register.
@param addr Address
@return Register value
*/
public static int readSpecial(int addr) {
  // -1 selects W, -2 the program counter and -3 STATUS. Any other address returns 0.
  return addr == -1 ? wReg : addr==-2 ? pc : 
  	addr == -3 ? registers[PicDeviceTable.statusAddress] : 0;
}

/**
Read file register.
@param addr Address
@param direct Direct if true, indirect if false
@return Register value
*/
public static int readFile(int addr, boolean direct) {
  int value=0, ix, portBits;

  if (addr < 0 || addr >= 2048) return 0;
  if (PicDeviceTable.baselineCore) {
    value=readFileRaw(addr, direct);
  } else {
    // Access in indirect mode.
    if ((addr & 0x7f) == 0) {
      // An address whose low 7 bits are zero reads through FSR. Status bit 7 adds 256 to reach the
      // upper banks.
      addr=registers[PicDeviceTable.fsrAddress];
      if ((registers[PicDeviceTable.statusAddress] & 0x80) !=0)
        addr=addr+256;
    } else if (!direct)
      addr = addr + 128 * ((registers[PicDeviceTable.statusAddress] & 0x60) / 32);
    // If port register we must mask off bits that are read as 0.
    if (addr>=PicDeviceTable.portAddress &&
        addr<PicDeviceTable.portAddress + PicDeviceTable.portCount) {
      ix=addr-PicDeviceTable.portAddress;
      portBits = (registers[PicDeviceTable.portAddress+ix] &
        PicDeviceTable.portMasks[ix]);
      // Handle tris
      for (int tris = (registers[PicDeviceTable.trisAddress+ix] & PicDeviceTable.portMasks[ix]),
             latchBits=portLatches[ix]  & PicDeviceTable.portMasks[ix], bit = 0; bit<8; bit++){
        // A set TRIS bit makes the pin an input, so its value comes from the externally toggled
        // latch. Otherwise the written port register is read.
        if ((1<<bit & tris) != 0) value |= (1<<bit & latchBits); // read latch
        else value |= (1<<bit & portBits); // read port
      }
    } else {
      addr=PicDeviceTable.addressAliases[addr];
      value=registers[addr];
    }
  }
  return value;
}

/**
Write special purpose register.
@param addr Address
@param value Value to be written
*/
public static void writeSpecial(int addr, int value) {
  if (addr == -1) wReg=value;
  if (addr == -2) {
    // Setting program counter must also update PCLATH and PCL.
    registers[PicDeviceTable.pclathAddress]=value/256;
    registers[PicDeviceTable.pclAddress]=value%256;
    pc=value;
    // Find the instruction at or after the new program counter.
    selectNextEvent();
  }
  if (addr == -3) registers[PicDeviceTable.statusAddress]=value;
}

/**
Raw write for extended core.
@param addr Address
@param value Value to be written
@param direct Direct if true, indirect if false
*/
private static void writeFile(int addr, int value, boolean direct) {
  if (addr<0 || addr>=2048) return;
  // On the baseline core, addresses 256-265 bypass banking and aliasing.
  if (addr>=256 && addr<266) {
    registers[addr]=value;
    storeValue(addr, value);
  } else {
    // INDIRECT ADDRESS
    if ((addr & 0x1f)==0) {
      addr=registers[PicDeviceTable.fsrAddress];
      if ((registers[PicDeviceTable.statusAddress] & 0x80)!=0)
        addr=addr+64;
    } else {
      // Writing PCL sets the program counter from PCLATH.
      if (addr==PicDeviceTable.pclAddress) {
	// Same rule as the mid-range write. The -1 is cancelled by the pc++ after the instruction,
	// so PCLATH 2 with value 0x10 continues at 0x210.
	pc=registers[PicDeviceTable.pclathAddress]*256+value-1;
      } else if (!direct)
	addr = addr + 0x20 * ((registers[PicDeviceTable.statusAddress] & 0x60) / 32);
    }
    addr=PicDeviceTable.addressAliases[addr];
    storeValue(addr, value);
  }
}

/**
Set the zero flag.
@param zeroFlag Value of the zero flag.
*/
private static void setZeroFlag(boolean zeroFlag) {
  if (zeroFlag)
    registers[PicDeviceTable.statusAddress]|=4;
  else
    registers[PicDeviceTable.statusAddress]&=0xfb;
}

/**
Execute one instruction.
@return true if there is a further instruction to execute.
*/
public static boolean step() {
  boolean eventPending=false;
  if (pc>=0 && nextIndex>=0)
    if (executeStep() == true) {
      selectNextEvent();
      // Only reports more work if the step succeeded and a next instruction exists.
      if (pc>=0 && nextIndex>=0 && nextIndex<SourceTokenizer.getLineCount()) {
        eventPending=true;
      }
    }
  return eventPending;
}

/**
Load the program and reset the processor.
@param addresses Instruction addresses to be loaded.
@param opcode Encoded instructions to be loaded.
@param maxEvents Number of instructions
@return true if there is an instruction to execute
*/
public static boolean loadEvents(int[] addresses, int[] opcode, int maxEvents) {
  boolean eventsSet=false;

  // Counts over 2000 are cut to 2000, the size of the arrays, so maxEvents 2500 loads entries 0-1999.
  decodeCount = maxEvents > 2000 ? 2000 : maxEvents;
  for (int i=0; i<decodeCount; i++){
    instructionAddresses[i]=addresses[i];
    instructionCodes[i]=opcode[i];
  }
  pc=0;
  selectNextEvent();
  // Registers are reset only when at least one instruction was found. With nothing loaded, the
  // previous state is kept and false is returned.
  if (pc>=0 && nextIndex>=0) {
    // Reset registers
    for (int i=0; i<2048; i++)
      registers[i]=0;
    // Reset port latches and port data
    for (int i=0; i<8; i++) {
      portLatches[i]=PicDeviceTable.portMasks[i];
    }
    for (int i = 0; i<PicDeviceTable.portCount; i++)
      registers[PicDeviceTable.portAddress+i]=
        registers[PicDeviceTable.trisAddress+i]=
        PicDeviceTable.portMasks[i];
    // 0x18 sets status bits 3 and 4 at reset.
    writeRegisterRaw(PicDeviceTable.statusAddress, 0x18, false);
    // Reset value of OPTION.
    writeRegisterRaw(PicDeviceTable.optionAddress, 0xff, false);
    writeRegisterRaw(PicDeviceTable.intconAddress, 0x24, false);
    // Reset value of PCON.
    writeRegisterRaw(PicDeviceTable.pconAddress, 1, false);
    // Reset the stack.
    stackSize=PicDeviceTable.stackLevels;
    sleeping=false;
    wReg=0;
    interruptPending=false;
    eventsSet=true;
  }
  return eventsSet;
}

/**
Get value from a file register.
@param addr Address to read from
@param direct Access mode; direct if true, indirect if false.
@return Value at address
*/
private static int readFileRaw(int addr, boolean direct) {
  int value=0, ix, portBits;

  if (addr < 0 || addr >= 2048) return 0; // Out of range
  if (addr>=256 && addr<266) {
    value=registers[addr];
  } else {
    // INDIRECT ADDRESS
    if ((addr & 0x1f)==0) {
      addr=registers[PicDeviceTable.fsrAddress];
      if ((registers[PicDeviceTable.statusAddress] & 0x80)!=0)
        addr=addr+64;
    } else if (!direct)
      addr = addr + 0x20 * ((registers[PicDeviceTable.statusAddress] & 0x60) / 32);

    // Handle PORTs etc.
    if (addr>=PicDeviceTable.portAddress &&
        addr<PicDeviceTable.portAddress + PicDeviceTable.portCount) {
      ix=addr-PicDeviceTable.portAddress;
      portBits = (registers[PicDeviceTable.portAddress+ix] &
          PicDeviceTable.portMasks[ix]);    
      for (int tris = (registers[PicDeviceTable.trisAddress+ix] &
                       PicDeviceTable.portMasks[ix]),
                latchBits=portLatches[ix]  & PicDeviceTable.portMasks[ix], bit = 0; bit<8; bit++){
        if ((1<<bit & tris) != 0) value |= (1<<bit & latchBits); // read latch
        else value |= (1<<bit & portBits); // read port
      }
    } else {
      addr=PicDeviceTable.addressAliases[addr];
      value=registers[addr];
    }
  }
  return value;
}

private static void raiseInterrupt(int intId) {

  if (PicDeviceTable.intconAddress >= 0 &&
      (registers[PicDeviceTable.intconAddress] &0x80)!=0) {
    // Global interrupt enable is set; the interrupt is serviced after the
    // current instruction.
      interruptPending=true;
      sleeping=false;
    // Set GIE bit low, set pending bit. Saving of PC etc is done by handleInterrupt;
    registers[PicDeviceTable.intconAddress]&=0x7f;
  }
}

/**
Set value to a file register using the proper indexing scheme depending on system.
@param addr Address to be written to.
@param val Value to be written to address.
*/
public static void writeRegister(int addr, int val) {
  writeRegisterRaw(addr, val, true);
}

/**
Set value to a file register using the proper indexing scheme depending on system.
@param addr Address to be written to.
@param val Value to be written to address.
@param direct Access mode (direct if true, indirect if false)
*/
private static void writeRegisterRaw(int addr, int val, boolean direct) {
  if (addr < 0 || addr >= 2048) return; // Out of range
  if (PicDeviceTable.baselineCore) {
     writeFile(addr, val, direct);
  } else {
     // Access in indirect mode.
    if ((addr & 0x7f)==0) {
      addr=registers[PicDeviceTable.fsrAddress];
      if ((registers[PicDeviceTable.statusAddress] & 0x80)!=0)
        addr=addr+256;
    } else {
      // Writing PCL sets the program counter from PCLATH.
      if (addr==PicDeviceTable.pclAddress) {
        // pc is set one below the target because executeStep always increments afterwards. With
        // PCLATH 2 and val 0x10, pc becomes 0x20F and then 0x210.
        pc=registers[PicDeviceTable.pclathAddress]*256+val-1;
      } else if (!direct)
        addr = addr + 0x80 * ((registers[PicDeviceTable.statusAddress] & 0x60) / 32);
    }
    // Map the address to its register.
    addr=PicDeviceTable.addressAliases[addr];
    storeValue(addr, val);
  }
}

/**
Set the carry flag.
@param carryFlag Value of the carry flag.
*/
private static void setCarryFlag(boolean carryFlag) {
  if (carryFlag)
    registers[PicDeviceTable.statusAddress]|=1;
  else
    registers[PicDeviceTable.statusAddress]&=0xfe;
}

/**
Read all ports.
@return Port values
*/
public static int[] getPortValues() {
  for (int i=0; i<PicDeviceTable.portCount; i++)
    portValues[i]=readFile(PicDeviceTable.portAddress+i, true);
  return portValues;
}

/**
Set the half carry flag.
@param halfCarryFlag Value of the half carry flag.
*/
private static void setDigitCarryFlag (boolean halfCarryFlag) {
  if (halfCarryFlag)
    registers[PicDeviceTable.statusAddress]|=2;
  else
    registers[PicDeviceTable.statusAddress]&=0xfd;
}

/**
Scan for next event after pc
Sets nextIndex and pc.
*/
private static boolean selectNextEvent(){

  int minDistance=Integer.MAX_VALUE;
  boolean eventFound=false;
  if (pc>=0) {
    nextIndex=-1;
    // Picks the loaded instruction with the smallest address not below pc. Entries with a negative
    // opcode are never chosen.
    for (int j=0; j<decodeCount; j++) {
      if (instructionAddresses[j]>=pc && instructionCodes[j]>=0 && instructionAddresses[j]-pc<minDistance) {
        minDistance=instructionAddresses[j]-pc;
        nextIndex=j;
      }
    }
    if (nextIndex<0) {
      pc=-1;
      // PCLATH and PCL are both forced to 255 once the program has run out of instructions.
      registers[PicDeviceTable.pclathAddress]=255;
      registers[PicDeviceTable.pclAddress]=255;
    } else {
      pc=instructionAddresses[nextIndex];
      registers[PicDeviceTable.pclathAddress]=pc/256;
      registers[PicDeviceTable.pclAddress]=pc&0xff;
      eventFound=true;
    }
  }
  return eventFound;
}

/**
Toggle a port input bit.
@param port Port to be changed, A=0, B=1, etc
@param bit Input to be changed, RA0=0, RA1=1, etc
@return false if port or bit is out of range
*/
public static boolean setPortBit(int port, int bit) {

  // Check bounds
  boolean bitOK=true;
  int rbdiff = 0;
  if (port<0 || port >=PicDeviceTable.portCount ||
      bit <0 || bit >= 8 ) return false;
  //toggle input bit
  if ((portLatches[port] & 1 << bit) == 0)
    portLatches[port] |= (1 << bit);
  else
    portLatches[port] &= ~(1 << bit);
  if (PicDeviceTable.intconAddress>=0) {
    int pinLevel = (portLatches[port] & 1 << bit) != 0 ? 1 : 0;
    if (port==1 && bit==0) {
    // Interrupt on PortB[0]; OPTION bit 6 selects the edge.
    if (PicDeviceTable.optionAddress>=0 &&
        (registers[PicDeviceTable.optionAddress] & 0x40) == 0x40) rbdiff = pinLevel;
      else if (pinLevel == 0) rbdiff = 1;
      if (rbdiff != 0 && PicDeviceTable.intconAddress>=0) {
        // The flag bit is set even when the interrupt is not enabled, so it can be polled.
        registers[PicDeviceTable.intconAddress] |= 2; // Set pending
        if ((registers[PicDeviceTable.intconAddress] & 0x10) == 0x10)
        raiseInterrupt(4);
      }
    } else if (port==1 && bit>= 4 ) {
      // Port change interrupt.
      registers[PicDeviceTable.intconAddress] |= 1; // Set pending
      if ((registers[PicDeviceTable.intconAddress] & 0x08) == 0x8)
        raiseInterrupt(4);
    }
  } // if
  // Only an out-of-range port or bit gives false.
  return bitOK;
}

/**
Stores a value in a register. Used by writeRegister.
Masks port and TRIS registers to their implemented bits.
@param addr Address to be written to.
@param val Value to be written to address.
*/
private static void storeValue (int addr, int val) {

  if ((addr >= PicDeviceTable.portAddress &&
      addr < PicDeviceTable.portAddress + PicDeviceTable.portCount) ||
     (addr >= PicDeviceTable.trisAddress &&
      addr < PicDeviceTable.trisAddress + PicDeviceTable.portCount)) {
    // Port and TRIS registers keep only the implemented bits.
    int ix = (addr >= PicDeviceTable.portAddress &&
      addr < PicDeviceTable.portAddress + PicDeviceTable.portCount) ?
     addr - PicDeviceTable.portAddress : addr - PicDeviceTable.trisAddress;
    // Port and TRIS writes keep only the implemented bits given by portMasks. The port range is
    // tested first, should the two ranges overlap.
    registers[addr] = (PicDeviceTable.portMasks[ix] & val);
  } else registers[addr] = val;
  // These registers are stored unmasked.
  if (addr==PicDeviceTable.optionAddress ||
    addr==PicDeviceTable.pie1Address || addr==PicDeviceTable.pie2Address ||
    addr==PicDeviceTable.statusAddress ||
    addr==PicDeviceTable.pclAddress ||
    addr==PicDeviceTable.pclathAddress)
    registers[addr]=val;
}


private static boolean executeStep() {
  int operands, opCode, f, mask, value = 0xff;
  int newVal;
  int todir;
  boolean success = true;

  // Execution is bounded by the tokenizer's line count as well as by the loaded instruction table.
  if (nextIndex<0 || nextIndex >=SourceTokenizer.getLineCount()) return false;
  if (!sleeping) {
    // Stop when the program counter reaches the limit.
    if (pc >= PicDeviceTable.flashSize) return false;
    // Fetch the next instruction and split into fields
    operands=PicDeviceTable.decodeOperands(instructionCodes[nextIndex]);
    // Layout: bits 0-7 opcode, bits 8-18 the file address or literal, bits 19-29 the destination
    // or bit number.
    opCode=operands & 0xff;
    // no opcode.
    if (opCode <= 0) {
      // No instruction here; advance.
      pc++;
      selectNextEvent();
      return success;
    } else {
      f = (operands >> 8) & 0x7ff; // Operand
      todir= (operands >> 19) & 0x7ff; // Destination select or bit number
    }

    int wTmp=wReg;
    if (opCode==0x17) {
      // ADDLW
	  newVal = wReg + f;
	  // Digit carry is the carry out of bit 3. For example, 0x0F+0x01 sets it.
	  setDigitCarryFlag (((wReg & 0x0f) + (f & 0x0f)) > 0x0f);
	  wReg = newVal & 0xff;
      setZeroFlag(wReg == 0);
      // W 0xF0 plus 0x20 gives 0x110, so 0x10 is kept with carry 1 and zero 0.
      setCarryFlag(newVal > 0xff);
    } else if (opCode==0x01) { // ADDWF
      newVal = wTmp + readFile(f, false);
	  setDigitCarryFlag ((wReg & 0x0f) + (readFile(f, false) & 0x0f) >0x0f);
      if (todir==0) {
	    // Destination w
		wReg = (newVal & 0xff);
	  } else {
        writeRegisterRaw(f, (newVal & 0xff), false);
	  }
      setZeroFlag ((newVal & 0xff)==0);
      setCarryFlag (newVal>0xff);
    } else if (opCode==0x18) {
        // ANDLW
      wReg = (wReg & f);
      setZeroFlag(wReg == 0);
     } else if (opCode==0x02) { // ANDWF
	  newVal = wTmp & readFile(f,false);
      if (todir==0) {
	    // Destination w
		wReg = newVal;
	  } else {
	  	writeRegisterRaw(f, newVal, false);
	  }
      setZeroFlag(newVal==0);
    } else if (opCode==0x13) {
      // BCF
      int temp = readFile(f,false);
      // Clears one bit; for bit 3 the mask is 0xF7.
      mask = 255-(1 << todir);
      temp &= mask;
      writeRegisterRaw(f, temp, false);
    } else if (opCode==0x14) {
      // BSF
	  int temp = readFile(f,false);
	  mask = (1 << todir);
	  temp |= mask;
	  writeRegisterRaw(f, temp, false);
    } else if (opCode==0x15) {
      // BTFSC
	  if ((readFile(f,false) & (1 << todir)) == 0) pc++;
	} else if (opCode==0x16) {
      // BTFSS
	  if ((readFile(f,false) & (1 << todir)) != 0) pc++;
	} else if (opCode==0x19) {
	  // call
	  for (int i=stackSize-1; i>0; i--)
	    callStack[i]=callStack[i-1];
	  // The return address is the next word. The loop above shifts older entries down, and the
	  // oldest entry falls off once stackSize entries are in use.
	  callStack[0]=pc + 1;
          // Insert bits 3 and 4 of PCLATH
  	  pc =((readFile(PicDeviceTable.pclathAddress,false)&0x18)/8)*2048+f;
	  pc--;
    } else if (opCode==0x3) {
        // CLRF
      if (f == PicDeviceTable.statusAddress) // Only some bits cleared
       writeRegisterRaw(f, (registers[PicDeviceTable.statusAddress]&0x1f), false);
      else
        writeRegisterRaw(f, 0, false);
      setZeroFlag(true);
    } else if (opCode==0x4) {
        // CLRW
      wReg=0;
      setZeroFlag(true);
    } else if (opCode==0x1a) {
	// CLRWDT
      if ((registers[PicDeviceTable.optionAddress]&0x08)!=0)
        registers[PicDeviceTable.optionAddress]&=0xf8;
      registers[PicDeviceTable.statusAddress]|=0x18;
    } else if (opCode==0x05) {
        // COMF
	  int complement = 255-readFile(f,false);
	  if (todir==0) {
	    // Destination w
		wReg = complement;
	  } else {
	  	writeRegisterRaw(f, complement, false);
	  }
      setZeroFlag(complement==0);
    } else if (opCode==0x6) {
      // Decrement and do not skip if 0
  	  newVal = readFile(f,false)-1;
      // Decrementing 0 leaves value at its initial 0xff, so the result wraps.
      if (newVal>=0) value = newVal;
      if (todir==0) {
    	// Destination w
        wReg = value;
      } else {
          writeRegisterRaw(f, value, false);
      }
      setZeroFlag(value==0);
    } else if (opCode==0x7) { // Decrement and skip if 0
      newVal = readFile(f,false)-1;
      // 0 wraps to 255, which is not zero, so no skip happens.
      if (newVal < 0) newVal=255;
      if (todir==0) {
    	// Destination w
        wReg = newVal;
      } else {
          writeRegisterRaw(f, newVal, false);
      }
      if (newVal==0) {
        setZeroFlag(true);
        pc++;
      } else setZeroFlag(false);
    } else if (opCode==0x1b) { // goto
  	  pc =((readFile(PicDeviceTable.pclathAddress,false)&0x18)/8)*2048+f;
      pc--; // Execute the instruction at the destination line
    } else if (opCode==0x08) {
      // INCF
      newVal = (readFile(f,false)+1)&0xff;
      if (todir==0) {
        // Destination w
        wReg = newVal;
      } else {
        writeRegisterRaw(f, newVal, false);
      }
      setZeroFlag(newVal==0);
    } else if (opCode==0x09) {
      // INCFSZ
      newVal = (readFile(f,false)+1)&0xff;
      if (todir==0) {
        // Destination w
        wReg = newVal;
      } else {
        writeRegisterRaw(f, newVal, false);
      }
      setZeroFlag(newVal==0);
      if (newVal==0) pc++;
    } else if (opCode==0x1c) {
      // IORLW
	    wReg |= f;
		setZeroFlag(wReg == 0);
    } else if (opCode==0x0a) {
      // IORWF
      newVal = readFile(f,false) | wReg;
      if (todir==0) {
        // Destination w
        wReg = newVal;
      } else {
        writeRegisterRaw(f, newVal, false);
      }
      setZeroFlag(newVal==0);
    } else if (opCode==0x1d) {
      // MOVLW
	  wReg = f;
    } else if (opCode==0x0b) {
      // MOVF
	  newVal= readFile(f,false);
	  if (todir==0) {
	    // Destination w
        wReg = newVal;
	  } else {
		writeRegisterRaw(f, newVal, false);
	  }
      setZeroFlag (newVal==0);
    } else if (opCode==0x0c) {
      // MOVWF
      writeRegisterRaw(f, wReg, false);
    } else if (opCode==0x0d) {
      // NOP
     } else if (opCode==0x1e) {
       // RETFIE
       pc = callStack[0];
	   // Popping shifts every remaining entry up by one. The pc-- again offsets the common
	   // increment, so execution continues at the saved address.
	   for (int i=0; i<stackSize-1; i++) callStack[i]=callStack[i+1];
	   pc--;
	   registers[PicDeviceTable.intconAddress]|=0x80;
    } else if (opCode==0x1f) {
      // RETLW
  	  pc = callStack[0];
  	  for (int i=0; i<stackSize-1; i++) callStack[i]=callStack[i+1];
  	  pc--;
      wReg=f;
     } else if (opCode==0x20) {
        // RETURN
        pc = callStack[0];
        for (int i=0; i<stackSize-1; i++) callStack[i]=callStack[i+1];
        pc--;
     } else if (opCode==0x0e) {
      // RLF
      boolean rotateBit = getCarryFlag();
      if ((readFile(f,false) & 0x80) != 0) setCarryFlag(true);
      else setCarryFlag(false);
      // Bit 7 moves into carry and the old carry into bit 0. With carry 0, 0x81 becomes 0x02 with
      // carry 1.
      newVal=(readFile(f, false)*2)&0xfe;
      if (rotateBit) newVal++;
      if (todir==1) {
        // Destination f
        writeRegisterRaw(f, newVal, false);  //destination f
      } else {
        // Destination w
        wReg=newVal;
      }
    } else if (opCode==0x0f) {
      // RRF
      boolean rotateBit = getCarryFlag();
      if ((readFile(f,false) & 0x01) != 0) setCarryFlag(true);
      else setCarryFlag(false);
      newVal=readFile(f,false)/2;
      if (rotateBit) newVal+=128;
      if (todir==1) {
        // RRF f,f
        writeRegisterRaw(f, newVal, false);
      } else
        // RRF w,f
        wReg=newVal;
    } else if (opCode==0x21) {
        // SLEEP
       sleeping=true;
       if ((registers[PicDeviceTable.optionAddress]&0x08)==0x08) {
	    registers[PicDeviceTable.optionAddress]&=0xf8;
       } // if prescaler on WDT
       // Sets status bit 4 (time-out) and clears bit 3 (power-down).
       registers[PicDeviceTable.statusAddress]|=0x10;
       registers[PicDeviceTable.statusAddress]&=0xf7;
       // pc-- plus the later pc++ leaves pc on the SLEEP instruction. Further steps do nothing
       // until raiseInterrupt clears sleeping.
       pc--;
    } else if (opCode==0x22) {
  	  // sublw
        newVal = f-wReg;
        // Carry means no borrow here: f 5 minus W 7 gives -2, carry 0, and W 254.
        setDigitCarryFlag((f&0xf)>=(wReg&0xf));
	    setZeroFlag(newVal==0);
	  setCarryFlag(newVal>=0);
	  wReg = newVal<0 ? newVal+256 : newVal;
    } else if (opCode==0x10) {
      // SUBWF
      newVal = readFile(f,false)-wReg;
      setDigitCarryFlag((readFile(f, false)&0xf)>=(wReg&0xf));
      setZeroFlag(newVal==0);
      setCarryFlag(newVal>=0);
      if (newVal<0) newVal+=256;
      if (todir==1) {
        // SUBWF f,f
        writeRegisterRaw(f, newVal, false);
      } else {
        // SUBWF w,f
        wReg=newVal;
      }
     } else if (opCode == 0x11) {
        // SWAPF: swap nibbles
        newVal = readFile(f, false);
        int swapped=((newVal&0xf0)/16)+(newVal&0xf)*16;
        if (todir==1) {
          // SWAPF f,f
          writeRegisterRaw(f, swapped, false);
        } else
          wReg = swapped;
    } else if (opCode==0x23) {
      // XORLW
      wReg = (wReg&255-f)|(255-wReg&f);
      setZeroFlag(wReg==0);
    } else if (opCode==0x12){
      // XORWF
      // The W register and register f are XORed and the result written
      // to the f register.
      newVal = readFile(f, false);
      newVal = (255-wReg&newVal)|(255-newVal&wReg);
      if (todir==1)
        writeRegisterRaw(f, newVal, false);
      else
        wReg=newVal;
      setZeroFlag(newVal==0);
    } else if (opCode==0x24) {
      // Writes W to 256+f, only for f from 5 to 7.
      if (f==5 || f==6 || f==7) // Only registers 5 to 7
        writeRegisterRaw(f+256, wReg, false);
    } else if (opCode==0x25) {
      // Copy W to register 0x100.
      writeRegisterRaw(0x100, wReg, false);
    }
    pc++;

    // Service a pending interrupt.
    if (interruptPending) {
      handleInterrupt();
    }

    // Stop when the program counter leaves the address range.
    if (pc>PicDeviceTable.addressMask ) {
      nextIndex=-1;
      pc=-1;
      success=false;
    } else {
      selectNextEvent();
    }
  } // if not sleeping
  return success;
}

/**
Handle interrupts before next instruction execution.
*/
private static void handleInterrupt(){
  if (interruptPending) {
    interruptPending=false;
    sleeping=false;
    //push pc onto callstack
    for (int i=stackSize-1; i>0; i--)
      callStack[i]=callStack[i-1];
    // pc has already been incremented, so the saved address is the instruction after the
    // interrupted one. Only PCL is updated here, and selectNextEvent then picks the first loaded
    // instruction at or after address 4.
    callStack[0]=pc;
    pc=4; // Move to interrupt routine.
    registers[PicDeviceTable.pclAddress]=pc%256;
  }
}

/**
Get value of the carry flag.
@return Carry/!borrow flag
*/
private static boolean getCarryFlag() {
  return (registers[PicDeviceTable.statusAddress]&1)!=0;
}

}
