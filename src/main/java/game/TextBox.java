/*
 * Splits text into width-limited lines and paints a scrollable window of them, optionally inside
 * the GameScreen frame with soft-key buttons. The constructor or setText wraps the text once into
 * lines. handleKey moves scrollOffset, and paint draws from that offset until the height is filled
 * and records in atEnd whether the last line was reached. Forward scrolling in handleKey depends
 * on the atEnd left by the latest paint.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBox {
	public byte marginLeft;
	public byte marginRight;
	public byte marginTop;
	public byte marginBottom;
	public byte lineGap;
	public byte scrollOffset;
	public boolean atEnd;

	public Vector lines;

	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public boolean showHint = true;
	private short width;
	private short height;
	private int textColor;
    public boolean centered;


 public void setText(String st,short w,short h) {
		width=w;
		height=h;
		scrollOffset=0;
		atEnd=false;
		lines=new Vector();
		wrapText(st,width-(marginLeft+marginRight),font,lines);
	}

	public TextBox(String st,short w,short h) {
		width=w;
		height=h;
		marginLeft=6;
		marginRight=6;
		marginTop=6;
		marginBottom=6;
		lineGap=6;
		scrollOffset=0;
		atEnd=false;
		textColor=0x000000;
        centered = false;
		lines=new Vector();
		// The two newlines leave a blank line before the hint, so the hint starts a line of its
		// own.
		st+="\n\n       【按右软键返回】";
		wrapText(st,width-(marginLeft+marginRight),font,lines);
	}
	
	public void setColor(int c) {
		textColor=c;
	}
	
	/**
	 * Wraps greedily one character at a time: a character starts a new line when adding its width
	 * would exceed desiredWidth, and each '\n' closes the current line without being stored. For a
	 * 176-wide box with 6-pixel margins the limit is 164. The final partial line is always added,
	 * so an empty string yields one empty line.
	 */
	public static void wrapText(String txt,int desiredWidth,Font font,Vector lns) {
		int pos=0;
		int lineCount = 0;
		int widthSum = 0;
		
		StringBuffer thisLine=new StringBuffer();
		while ( (pos < txt.length()) ) {
			if ( txt.charAt(pos) == '\n') {
				lns.addElement(thisLine);
				thisLine=new StringBuffer();
				widthSum = 0;
				lineCount++;
				pos++;
				continue;
			}
			if ( widthSum + font.charWidth(txt.charAt(pos)) > desiredWidth) {
				lns.addElement(thisLine);
				thisLine=new StringBuffer();
				widthSum = 0;
				lineCount++;
			}
			thisLine.append(txt.charAt(pos));
			widthSum += font.charWidth(txt.charAt(pos));
			pos++;
		}
		lns.addElement(thisLine);
	}
	
	public void handleKey(int key,int code) {
		// -7: right soft key, -6: left soft key
		if (-7==key) return;
		// Without the hint, each key press scrolls two lines in either direction.
		if ((Canvas.UP==code) |(Canvas.LEFT==code)) {
			if (scrollOffset>0) {
				scrollOffset--;
				if (!showHint) scrollOffset--;
			}
		} else if (((Canvas.KEY_NUM5==key)|(-6==key)|(Canvas.DOWN==code)|(Canvas.RIGHT==code)|(Canvas.FIRE==code)) &&(!atEnd))  {
			scrollOffset++;
			if (!showHint) scrollOffset++;
		}
	}
	
	
	public void paint(Graphics g,int posx,int posy) {
		int y,lastLine;
		if (showHint) GameScreen.getInstance().drawFrame(g);
		g.translate(posx,posy);
		if (showHint) g.setClip(0,0,176,185);
		int oldcolor=g.getColor();
		Font oldfont=g.getFont();
		g.setFont(font);
		g.setColor(textColor);
		for ( lastLine=0;lastLine<lines.size();lastLine++) {
			if (!(lastLine<scrollOffset))
			{
                if( centered )
                    g.drawString(lines.elementAt(lastLine).toString(), width >> 1, marginTop+((lastLine-scrollOffset)*(font.getHeight()+lineGap)), Graphics.TOP | Graphics.HCENTER);
                else
                    g.drawString(lines.elementAt(lastLine).toString(), marginLeft, marginTop+((lastLine-scrollOffset)*(font.getHeight()+lineGap)), Graphics.TOP | Graphics.LEFT);
            }
			if (lastLine==lines.size()-1) {
				atEnd=true;
				break;
			}
			// Stops once the next line plus a gap would cross the bottom margin. If the font
			// height were 12, the step would be 18; with height 208 and margins 6, the box breaks
			// when 6+(k+2)*18+6 > 208, which happens at k=9, after 10 visible lines.
			if (marginTop+((lastLine-scrollOffset+2)*(font.getHeight()+lineGap))+marginBottom>height) break;
		}	
		if (showHint) {
			if ( scrollOffset == 0) GameScreen.getInstance().drawButtons(g,(byte)2);
			else if (lastLine >= lines.size()-1) GameScreen.getInstance().drawButtons(g,(byte)1);	
			else GameScreen.getInstance().drawButtons(g,(byte) 3);	
		}
		// Recomputed after the loop so atEnd is false whenever the height limit cut the text off.
		if (lastLine>=lines.size()-1) atEnd=true; else atEnd=false;
	
		g.setFont(oldfont);
		g.setColor(oldcolor);
		g.translate(-posx,-posy);
	}

	public TextBox() {
		
	}
}
