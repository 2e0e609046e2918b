package wali.picsimulator;

/**
<p>Lexical processing.</p>
*/


class SourceTokenizer {

// Contains upper case source in a byte array.
private static byte[] sourceBytes=new byte[100000];
private static int sourceLength=0;

/**
Start/end of tokens in source.
*/
private static int[] tokenStart=new int[5000];
private static int[] tokenEnd=new int[5000];
/**
Line table.
*/
private static int[] lineStart=new int[2001]; //Index of the first token of each line, and where the last ends
private static int[] lineEnd=new int[2000];
// Number of tokens (words and symbols) in source.
private static int tokenCount=0;
// Number of lines in source.
private static int lineCount=0;
/**
Tokens of the line retrieved by getLineTokens. At most five tokens are kept.
*/
public static String[] lineTokens=new String[5];


/**
Retrieve number of lines in the source.
@return Number of lines in source
*/
public static int getLineCount() {
    return lineCount;
}

/**
Retrieve the tokens of a source line into lineTokens.
@param activeLine Index of the line
@return Number of tokens returned
*/
public static int getLineTokens (int activeLine) {
  int iLine, nTokens, nTok, tokenIndex, tLen, tokensReturned = 5;
  for (iLine = 0; iLine<5; iLine++)
    lineTokens[iLine]="";
  if (activeLine>=0 && activeLine<lineCount) {
    // The token count of a line is the difference of consecutive line starts.
    nTokens=lineStart[activeLine+1]-lineStart[activeLine];
    if (nTokens<=0) tokensReturned=0;
    else {
      if (nTokens<=5) tokensReturned=nTokens;
      for (nTok=0; nTok<tokensReturned; nTok++) {
	tokenIndex=lineStart[activeLine]+nTok;
	tLen=tokenEnd[tokenIndex]-tokenStart[tokenIndex];
	// Tokens longer than 31 characters are cut, so a 40-character token returns only its first 31.
	if (tLen>=32) tLen=31;
	for (int charIndex=tokenStart[tokenIndex]; charIndex<tokenStart[tokenIndex]+tLen; charIndex++)
	  lineTokens[nTok]+=(char)sourceBytes[charIndex];
      }
    }
  } else tokensReturned=0;
  return tokensReturned;
}

/**
Store a token from start to end. Leading and trailing spaces are ignored.
@param start Start of token text in source
@param end End of token text in source
*/
private static void addToken(int start, int end) {

  if (tokenCount<5000) {
    // Newline, carriage return, space and tab are trimmed. Tokens past 5000 are dropped silently.
    while ((start<end) && (sourceBytes[start]==10 || sourceBytes[start]==13 ||
        sourceBytes[start]==' ' || sourceBytes[start]=='\t')) start++;
    while ((end>=start) && (end>0) && (sourceBytes[end-1]==10 ||
        sourceBytes[end-1]==13 || sourceBytes[end-1]==' '|| sourceBytes[end-1]=='\t')) end--;
    if (end > start) {
      tokenStart[tokenCount]=start;
      tokenEnd[tokenCount]=end;
      tokenCount++;
     }
   }
} //addToken

/**
<p>Cleans up the source and stores the start and end of each token and the first
token of each line in arrays. Characters whose low byte is not ASCII are stripped.
The source is converted to upper case. Comments starting with ';' or "//" and
comments enclosed in "/*" and "*&#47;" are skipped.

@param source Source code being processed
*/
public static void tokenize(String source) {

  int i=0, tokenBegin=0;
  
  byte comma=44; // ,
  byte colon=58; // :
  byte semicolon=59; // ;
  byte newline=10; // \n as used by Java
  byte space=32; // Space
  byte tab=9; // Tab character
  byte equals=61; // Equals
  byte comment=47; // Slash, starts a comment
  byte multicom=42; // Asterisk, used in multi-line comments
  byte c; //working byte storage

  int length =source.length();
    // The cap leaves room in the 100000-byte buffer for one newline and 99 zero bytes, since
    // 99900+1+99 = 100000.
    if (length >99900) length =99900;
  // Copy to work area, converting to upper case and dropping non-ASCII bytes.
  sourceLength=0;
  for (i=0; i<length; i++) {
    c=(byte) source.charAt(i);
    // Casting to byte keeps only the low 8 bits. Values 128-255 turn negative and are dropped.
    if (c>=0 && c<128) {
      if (c>='a' && c<='z') c+='A'-'a'; //CAPS
      if (c<128) {
	sourceBytes[sourceLength++]=c;
      }
    }
  }
  // terminate by newline and zero bytes
  sourceBytes[sourceLength++]=newline;
  // The zero padding keeps the i+1 lookahead inside written data at the end of the source.
  for (i=0; i<99; i++)
    sourceBytes[sourceLength+i]=0;

  // tokenCount is current index loc past last added
  tokenCount=0;
  // lineCount is # of lines
  lineCount=0;
  // lineStart[k] holds the index of line k's first token. The next line's entry marks where line k
  // ends.
  lineStart[lineCount++]=0;

  tokenBegin=0;
  // Lines past 2000, the size of the assembler's per-line arrays, are dropped.
  for (i=0; i<sourceLength && lineCount<=2000; i++) {
    if (sourceBytes[i]==semicolon ||
        (sourceBytes[i]==comment && sourceBytes[i+1]==comment)) {
      // Strip all characters from the comment up to end of line.
      addToken (tokenBegin, i);
      while (i<length && sourceBytes[i]!=newline) i++;
      // The newline ending the comment starts a new line; the loop's i++ then moves past it.
      lineCount++;
      lineStart[lineCount-1]=tokenCount;
      tokenBegin=i+1;
    } else if (sourceBytes[i]==comment && sourceBytes[i+1]==multicom) {
      addToken (tokenBegin, i);
      while (i<length && lineCount<=2000) {
        if (sourceBytes[i]==newline) {
          // Newlines inside a block comment still count, so line numbers follow the source.
          lineCount++;
          lineStart[lineCount-1]=tokenCount;
        }
        if (sourceBytes[i]==multicom && sourceBytes[i+1]==comment) break;
        i++;
      }
      // Skip the comment end.
      i++;
      // Move start of next token past the comment end
      tokenBegin=i+1;
    } else if (sourceBytes[i]==newline || sourceBytes[i]==space || sourceBytes[i]==tab ||
        sourceBytes[i]==comma || sourceBytes[i]==colon || sourceBytes[i]==equals) {
      // addToken also ensures non-zero length
      addToken (tokenBegin, i);
      if (sourceBytes[i]==newline) {
        // Store next line's start.
        lineCount++;
        lineStart[lineCount-1]=tokenCount;
      }
      tokenBegin=i+1;
    }
  } // for input
  // The last line ends where the tokens end, not where a longer earlier source's line did.
  if (lineCount>2000) lineCount=2000;
  lineStart[lineCount]=tokenCount;

} //tokenize

}
