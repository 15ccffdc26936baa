/*
 * Runs a Sokoban puzzle as an AWT applet: init loads a tile sheet, crops nine 20x20 tiles from it,
 * builds a status field and a button row, and loads level 0 into the byte grid currCanvas.
 * dat2Canvas fills that grid from an applet parameter or a built-in level string, and paint draws
 * it. paint is also where the worker's cell is found, so a repaint must follow each level load
 * before moves work. keyDown handles arrows, level changes, restart and undo, updating the grid,
 * the move history and the screen tile by tile, and action maps the six buttons onto the same key
 * codes.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.net.URL;

public class Sokoban extends Applet {
	/**
	 * The grid spans columns 0..MAX_X and rows 0..MAX_Y (18 by 14 cells), and every loop uses <=
	 * for that reason. X_0 and Y_0 are the pixel offset of cell (0,0), and each cell is 20 pixels
	 * square.
	 */
	static int MAX_X = 17, MAX_Y = 13, MAX_LVL = 200, 
			MAX_IMG = 8, MAX_HIST = 100,
			X_0 = 5, Y_0 = 5;
	private Sokoban main;
	private Image mainImg;
	private Graphics canvasGraphics;
	private TextField txtStatus;
	/**
	 * Indexed by tile code 0..MAX_IMG, so a byte from currCanvas can be drawn directly.
	 */
	private Image[] xImg = new Image[MAX_IMG+1];
	/**
	 * xPos and yPos are the worker's cell, set by paint's scan and moved by keyDown. mvPos counts
	 * moves since the last load and keeps growing past MAX_HIST, so it is always used modulo
	 * MAX_HIST as a history index.
	 */
	private int xPos, yPos, gLevel, mvPos;
	/**
	 * Holds tile codes indexed [row][col]; the codes are listed at the top of keyDown.
	 */
	private byte[][] currCanvas = new byte[MAX_Y+1][MAX_X+1];
	/**
	 * Ring of history codes: 1 up, 3 down, 5 left, 7 right, plus 8 when the move pushed an object,
	 * and 0 for an empty slot.
	 */
	private byte[] xMove = new byte[MAX_HIST];
	/**
	 * Set to 1 while the intro text is shown; paint then draws every cell as tile 0.
	 */
	private byte firstTime;
	private Button btnR = new Button("X"), // ^R
				   btnN2 = new Button(">>"), // ^N
				   btnN = new Button(">"), // >
				   btnP = new Button("<"), // <
				   btnP2 = new Button("<<"), // ^P
				   btnU = new Button("U"); // BS
	/**
	 * A level character maps to indexOf(char) % 10. For example ' ' gives 0 (outside), ':' gives
	 * 11 % 10 = 1 (floor), 'o' gives 2 (target), '#' gives 3 (wall), '@' gives 4 (worker), 'X'
	 * gives 5, 'H' gives 6 (object) and 'B' gives 7. ',' gives 9, which ends a row, and an unknown
	 * character gives -1, which is stored as 0.
	 */
	private static String mCode = " 01234567, :o#@XHB";
	/**
	 * Row i is the crop for tile code i, taken three per row from a 60x60 block of the sheet; for
	 * example code 4 is the tile at (20,20).
	 */
	private static int[][] xCoord = { // [x, y, w, h]
			{  0,  0, 20, 20 }, {  20,  0, 20, 20 }, {  40,  0, 20, 20 },
			{  0, 20, 20, 20 }, {  20, 20, 20, 20 }, {  40, 20, 20, 20 },
			{  0, 40, 20, 20 }, {  20, 40, 20, 20 }, {  40, 40, 20, 20 }};
	/**
	 * Each string is one level: comma-separated rows decoded through mCode. Entries that start
	 * with " , , ," contain single-space rows that push the board down.
	 */
	private static String[] biDat = {
		" , , ,      ###,      #o#,      #:####,    ###H:Ho#,    #o:H@###,    ####H#,       #o#,       ###",
		" , ,    #####,    #@::#,    #:HH# ###,    #:H:# #o#,    ###:###o#,     ##::::o#,     #:::#::#,     #:::####,     #####",
		" , , ,    #######,    #:::::###,   ##H###:::#,   #:@:H::H:#,   #:oo#:H:##,   ##oo#:::#,    ########",
		" , , ,     ####,    ##::#,    #@H:#,    ##H:##,    ##:H:#,    #oH::#,    #ooBo#,    ######",
		" , ,     #####,     #@:###,     #:H::#,    ###:#:##,    #o#:#::#,    #oH::#:#,    #o:::H:#,    ########",
		" ,    #######, ####:::::#, #:::o###:#, #:#:#::::##, #:#:H:H#o:#, #:#::B::#:#, #:o#H:H:#:#, ##::::#:#:###,  #:###o::::@#,  #:::::##:::#,  ############",
		" , , , ,      #######,     ##::#:@#,     #:::#::#,     #H:H:H:#,     #:H##::#,   ###:H:#:##,   #ooooo::#,   #########",
		" , , ,      ######,    ###::::#,   ##o:H##:##,   #ooH:H::@#,   #oo:H:H:##,   ######::#,        ####",
		" , ,   #########,   #::##:::#,   #:::H:::#,   #H:###:H#,   #:#ooo#:#,  ##:#ooo#:##,  #:H::H::H:#,  #:::::#:@:#,  ###########",
		" , , , ,      ######,      #::::#,    ###HHH:#,    #@:Hoo:#,    #:Hooo##,    ####::#,       ####",
		" , , , ,   ####  #####,  ##::#  #:::#,  #:H:####H::#,  #::Hoooo:H:#,  ##::::#:@:##,   ##########",
		" , , ,      #####,    ###::@#,    #::Ho:##,    #::oHo:#,    ###:BH:#,      #:::##,      #####",
		" , , ,      ####,      #oo#,     ##:o##,     #::Ho#,    ##:H::##,    #::#HH:#,    #::@:::#,    ########",
		" , , ,    ########,    #::#:::#,    #:HooH:#,    #@HoB:##,    #:HooH:#,    #::#:::#,    ########",
		" , , ,     ######,    ##::::##,    #:H:HH:#,    #oooooo#,    #:HH:H:#,    ###:@###,      ####, , , , ",
		" , ,    ######,    #::::###,    #:H::::#,  ###:H:##:#,  #ooo:H:::#,  #oooH#H:##,  ####:#:H:#,     #::@::#,     #######, , , ",
		" , , ,   ######,   #::::#,   #:HHH##,   #::#oo###,   ##::ooH:#,    #:@::::#,    ########, , , , ",
		" , , ,     ########,     #:::#o:#,    ##::Hooo#,    #::H:#Bo#,   ##:##H#:##,   #:::H::H:#,   #:::#::::#,   #######@:#,         ####, , ",
		" , , ,    #######,    #oooo:#,   ###oooH###,   #::H#H:H:#,   #:HH::#H:#,   #::::#:::#,   ####:@:###,      #####, , , ",
		" , , ,    #######,    #ooHoo#,    #oo#oo#,    #:HHH:#,    #::H::#,    #:HHH:#,    #::#@:#,    #######, , , ",
		" , , ,     ######,     #:ooo#,  ####oooo#,  #::###H:###,  #:H:H::HH:#,  #@:H:H::::#,  #:::###:::#,  ##### #####, , , ",
		" , ,    ########,    #::::::#,    #:#HH::#,    #:ooo#:#,    ##oooH:##,     #:##:H:#,     #H::H::#,     #::#::@#,     ########, , , ",
		" , , ,     #####,   ###:::####,   #:::H:H::#,   #:H:::H:@#,   ###HH#####,     #::oo#,     #oooo#,     ######, , , ",
		" , , ######   #####, #::::### #::o#, #::H:H:# #ooo#, #:#::H:###::o#, #::HHH:::H:@o#, ###::H::H#::o#,   #::H#H:#ooo#,   ##:::::#::o#,    ###########",
		" , ,       ######,   #####o:::#,   #::#oo##:#,   #::Hoo:::#,   #::#:o#:##,  ###:##H#::#,  #:H::::HH:#,  #:#H#::#::#,  #@::#######,  #####",
		" ,   #########,   #:::##::####,   #:H::::::::#,   ##H###:##::#,   #::##:B:#:##,   #:Hoooooo:#,  ##:###:o:#:#,  #:::::H###H#,  #:::#::::H@#,  #####H#:####,      #:::#,      #####",
		" ,       #########,       #:::::::#,       #:#:#:#:#,       #::H:H#:#, #######:::H:::#, #oo#::##:H:H#:#, #oo:::##:H:H::#, #oo#::##:######, #oo#:#:H:H:#, #oo:::::H::#, #::###:@:###, #### #####",
		"    ####,#####::#,#::H:H:# #######,#:::H::# #BoBoB#,##:H:H:###oBoBo#, #H:H::#::BoBoB#, #@H:H::::oBoB##, #H:H::#::BoBoB#,##:H:H:###oBoBo#,#:::H::# #BoBoB#,#::H:H:# #######,#####::#,    ####, ",
		" , , ,    ########,    #oooooo#,    #::H:#:##,    #:H:#:H:#,    ##H:H:H:#,     #::@:::#,     ########, , , , ",
		" , , ,    ##########,  ###:::o::::#,  #:::##H##::#,  #:@Ho:o:oH##,  ##:H##H##:#,   #::::o:::#,   ##########, , , , ",
		" , ,       ######,    ####o::@#,    #::HHH::#,    #o##o##o#,    #:::H:::#,    #::Ho#:##,    ####:::#,       #####, , , , ",
		" , , ,    ######,    #o:oo#,    #o:Ho#,   ###::H##,   #:H::H:#,   #:#H##:#,   #:::@::#,   ########, , , ",
		" ,     ######,   ###::::###,   #:::#H:::###,   #:::H:::HH:#,   #:HH:#H::::#,   ##:::H:::H:#, ######:#H#####, #oo@:#H::#, #o#oo::H##, #ooooH#:#, #oooo:::#, #########, ",
		"###############,#::::::#::::::#,#:H:#H:#:H##H:#,#:#::H:#::::::#,#:::##H#H##HH:#,#:#:#:ooo:#:::#,#:H::o:#:oH:#:#,#:H#@Hooo#:#::#,#::::o:#:o::H:#,#:##oH###Ho:#:#,#:#:Hooooo:##:#,#:::::::::::::#,###############, ",
		" , ,   #########,   #:::##::#,   #:#:H:H:#,   #::Bo#::#,   ##:#o@o##,   ##H###B###,   #::::::::#,   #:::##:#:#,   ######:::#,        #####, , ",
		"########,#::::::#,#:HH:::###,#::H:HHH:#####,##:##:ooo::::##, #:#@#ooo###H:#, #:#:Hooo:::::#,##:#:HoooH:#:##,#::#####:###:#,#::::::H:::H:#,###########::#,          ####, , ",
		" , , ,       #####,       #:@:#,       #HHH#,    ####:::#,    #:::o#H##,    #:HoHo:o#,    #::#o#o##,    ########, , , ",
		"  ############,  #ooo:#:::::#,  #oo::#:##::#,  #oo:::::#::#,  #oo::#:H##:#,  #ooo:#H:H::#,  ######::HH:#,   ##::H:HH::#,   #@:HHH::#:#,   ##:H:##:::#,    #::::::::#,    ##########, , ",
		" , ,   #########,   #:::::::#,   #::H:H:H#,   ##:#H##:#,    #:oo:oo##,    ##oo:oo:#,     #:##H#:##,     #H:H:H::#,     #::::::@#,     #########, , ",
		"#####      ####,#@::########::#,##:H:::::::H::#, #:#:#::####::#, #::H:::####H##, #H:##:#:H:H:#,##:H::H#:::::#,#:::#::::::#:#,#:::#####H####,#####:::#:::#,    #ooo::H:#,    #oooo#::#,    #oooo####,    ######",
		" , , ,        #####,    #####:::#,    #:oo:H#:#,    #:#oB:::#,   ##:Bo#H:##,   #:H::H::#,   #:::##:@#,   #########, , , ",
		" , ,  ##### #######,  #:::###::#::#,  #:H:::::H:@:#,  ##:#H##o##::#,   #::oooBo:H:#,   #:H#:#o#:#:#,   ##::::H::::#,    #::########,    ####, , , ",
		"         ###,    ######@##,    #oooo#H:##,    #oooo#:H:#,    #oooo:H::#,    #:ooo#:::#,######:#####:##,#:H:H:::H::#::#,#::::HH:::H:H:#,###:H:H:H::####,  ##:::H:H:#,   #::######,   ####, ",
		" ,     #####,   ###:::###,  ##::@H:H:#,  #::##:##:##,  #:Ho#oH:::#,  #:#o#B#:::#,  #:Hooo::###,  ###H#:###,    #:::#,    #####, , , ",
		" ,      ####,      #::######,      #::::#::#,      #:HH::::#,#######H#::#::#,#::#o:oo:###H##,#::#o#BoH:::::#,#::#o#oB#:#:::#,#:HHoooo#:#####,#:@H:#:##:#,#:HHH#::::#,#::::######,######",
		"####,#::###,#:H::###,#:H:H::###,#:H:H:H::###,#:H:H:H::::#,#:H:H::#:::##,#:H::##:HHH:#,#@:####:::::##,##:#:#oHHHHHo#, #:###ooooooo##, #:::oBBBBBBBo#, ####ooooooooo#,    ###########",
		" , ,  #######,  #:@#::#####,  #:HH::H:::#,  #::#o##H#:#,  ##H#ooo:::#,  ##:ooo##H##,  #::##o##::#,  #::H::H:::#,  #::#:::#::#,  ###########, , ",
		" , ,     #####,     #:@:#,     #:H:#,     #HoH#,   ###oHo##,  ##:oHoHo###,  #::HoHoH::#,  #::::o::::#,  ###########, , , ",
		" ,  #############,  #::H:H:HoBoo#,  #:H:H:H:Booo#,  #::H:H:HoBoo#,  #:H:H:H:Booo#,  #::H:H:HoBoo#,  #:H:H:H:Booo#,  #::H:H:HoBoo#,  #:H:H:H:Booo#,  #::H:H:HoBoo#,  #@H:H:H:Booo#,  #############, ",
		"             #,            ##,           ###,          #:::#,   ########:#:#,  #:H:H:H:H:::#, ##:#o#o#o#@H#,###ooooooo:::##, ##:#:#:#:#H##,  #:H:H:H:H:::#,   ########:#:#,          #:::#,           ###,            ##",
		" , , ,   #######,   #::oH:###,   #:oHoH::#,   #BHoHo@:#,   #:oHoH:##,   #::oH::#,   ########, , , , ",
		" , ,         #####,         #:::#,##########:B:###,#::::::::::o:::#,#:HHHHBBBBHooo@#,#::::::::::o:::#,##########:B:###,         #:::#,         #####, , , ",
		" , ,       ####,  ######::#####,  #@H::::H::H:#,  #H###:H:#:#:#,  #::#::#:H:::#,  #:H#::::#:###,  #::H:#H#:::#,  #ooooooooo:#,  ########:::#,         #####, , ",
		" ,    #####,    #:::#,    #H::#,  ###::H###,  #::H::H:#,###:#:###:#######,#:::#:###:##::oo#,#:H::H::::::@:oo#,#####:####:#::oo#,    #::::::######,    ########, , ",
		" , ,  ###########,  #::::#::::#,  #:H@HHHHH:#,  #:::::::::#,  #####:#####,     #o::#,     #o::#,     #ooo#,     #o::#,     #####, , ",
		" ,    #####,    #:@:#,    #:H:#,  ###:o:###,  #:::B:::#,  #:BBBBB:#,  #:::B:::#,  ###HBH###,    #:o:#,    #:B:#,    #:o:#,    #####, ",
		" , ##############, #o:::::::::::#, #oH:H:H:H:H::#, #o#########::#, #o#oB:H:ooHB##, #o#:H:H:BoH@#, #o#o::H:ooHH#, #o#########o#, #o::::::::::#, #o#H#H#H#H#H#, #o::::::::::#, #############, ",
		" , , ############, #oo::#:::::###, #oo::#:H::H::#, #oo::#H####::#, #oo::::@:##::#, #oo::#:#::H:##, ######:##H:H:#,   #:H::H:H:H:#,   #::::#:::::#,   ############, , ",
		"        ####, ########::####, #:::##ooooo::#, #::H::##ooo#:#, ##::H::###:#:#,  #:#:H::#::::#,  #::#:H::#:::#,  #:::#:H::#::#,  #::::#:H:#:##,  ####::#:H::#,     ##::#:H:#,      ##@#:::#,       #######, ",
		" , , ####      ####, #oo########oo#, #BoBoooooBoBo#, #:H:H:H:H:H:H#, #H:H:H@H:H:H:#, #:H:H:H:H:H:H#, #H:H:H:H:H:H:#, #oBoBoooooBoB#, #oo########oo#, ####      ####, , ",
		" , ,      #####,     ##:::####,     #:ooB:H:#,  ####:#o#:::#,  #::::oBo#@##,  #:#H##H##:#,  #:::::H:H:#,  ##::#:::###,   ########, , , ",
		" , , ,   ######,   #::::#,   #:H::####,   #:HBooB:#,   #:BooBH:#,   ####::H:#,      #:@::#,      ######, , , ",
		" , , ,      #####,   ####o::##,   #:HoHo::#,   #@H#:#H:#,   #:Ho:o::#,   ####H#H:#,     #o:o::#,     #######, , , ",
		" , , , ,  ############,  #::::ooo:H:#,  #:HHHBBB:H@#,  #::::ooo:H:#,  ############, , , , , ",
		" , , , ,   ##########,   ##:::::::#,   #:::#H#H:#,   #:HH::oHo#,   #:@###ooo#,   ##########, , , , ",
		" , ,   ####,   #::#####,  ##H:##::#,  #::H@H::#,  #:::##H:#,  ###o##:###,   #oooH:H:#,   ##oo::::#,    ########, , , ",
		"##### ####,#ooo# #::####,#ooo###::H::#,#oooo##:H::H###,##oooo##:::H::#,###ooo:##:H:H:#,#:##::::#::H::#,#::##:#:###:####,#:H:#:#H::H::::#,#::H:@:H::::H::#,#:::#:H:HH:H:###,#::######::###,#:##    ####,###",
		" , , ,   #######,   #o:o:o#,   #:HHH:#,   #oH@Ho#,   #:HHH:#,   #o:o:o#,   #######, , , , ",
		" ,        ####,  #######::#,  #:::::H::#,  #:::H##@H#,  ##H#ooo#:#,   #:Hooo::#,   #:#o:o#:##,   #:::#:#H:#,   #H::H::::#,   #::#######,   ####, , ",
		" , ,     #########,     #:::#:::#,     #:::::::#,  #####B###:##,  #:::ooo:::#,  #:#:#B###H##,  #:H::::H:::#,  #####@:#:::#,      ########, , , ",
		"#####,#ooo# #####,#ooo###:::#,#oooo:::HH#####,#oooo::#::#:::##,#oo#H####:#H#::#,##:H::#:::::HH:#,#::H#:@:H:HH#::#,#:H:H:H:#:::H:##,#:::#::H:##:::#,######:::######,     #####, , ",
		" ,###############,###o#::::::####,##oo#:H::H:#::#,#ooo#:##:H:#::#,#ooooo::#HH:::#,##ooooH::::#H:#,####:#######::#,#:::H::::::::##,#::H:#::H#:H:##,#:H###:H:#:HH:#,#:::@#::##::::#,###############, ",
		" ,       ########,       #::#:::#, #######:HHooo#, #::::::::#ooo#, #:######H#ooo#,##:#::::::#ooo#,#::#:#H:H:#####,#:#:H:H:H:#,#:@::H:#::#,#####H:HH:#,    #:::::#,    #######, ",
		" ,         #####,    ######:::#,  ###::::o:H:#,  #:H::#Ho#H##,  #::#::@o#::#,  ##:####o:::#,   #:H::#B####,   #:##:#o::#,   #:::::o#:#,   ###H:::::#,     #::#####,     ####, ",
		" , ,      ####,  #####::#####,  #::::H:::H:#,  #::H#H##:::#,  ###:#oBo:###,    #:ooo:@#,    ##:#H###,     #:::#,     #####, , , ",
		" , , ,      ########,   ####::::o:#,   #::H:H:Ho:#,   #::o####o##,   #:HoH:H:@#,   #::o::####,   #######, , , , ",
		" , ,    #####,    #:::#,  ###HoH#####,  #:::o:H:::#,  #:##H##:@:#,  #:::o:#####,  ###:o:#,    #:::#,    #####, , , ",
		" , ,    #####,    #:@:######,    #:#ooB:::#,    #:ooo#:::#,   ##H##:H:H:#,   #:::#H#####,   #:::H:::#,   #####:#:#,       #:::#,       #####, , ",
		"      ######,    ###::::##,    #:::##::#,  ###H##::#:#, ##:::::oo#:#, #::H#H#Bo#:#, #:HH@:#oB#:###, #::HH:#oo#:::#, ##::::#ooH:::#,  ###H##o:#:###,    #::###::#,    ##:::::##,     #######, ",
		" ,      #######,      #::#::#,      #::HH:#, ######:H#::#, #ooo###:#::##, #o::#::H:#::#, #o::::H:H:H:#, #o::#::H:#::#, #ooo###:#::##, ######:H:::#,      #@:#::#,      #######, ",
		"          ######,          #::::#,#####   ###:##:#,#oo:#####:H::#:#,#oo:::::H:::H#:#,#oo::##:##:::#:#,#oo:##:H:#H:H#:#,#oo:#:::::H::#:#,#oo:#::H:###H::#,#oo:#:H:H::H:###,###:##:#:H::::#,  #::::#@##:H:#,  #########::##,          ####",
		" , ,       #,     #####,   ###:@:###,   #::H:H::#,   #:BoBoB:#,  ##:oH:Ho:##, ###:BoBoB:###,####::H:H::####,   ######::#,    ##   ##, , ",
		" ##############, #:@:B:B:B:#::##, #H#::B:B::#:::#, #:#:B:B:B:::::#, #:#::B:B::##:##, #:#:B:B:B:##:#, #:#::B:B::##:#, #:#:B:B:B:##:#, #:#::B:B::##:#, #:#:B:o:B:##:##,##:##########::#,#::::::::::::::#,#:::#########::#,#####       ####",
		" , ,  #############,  #::::#::##::#,  #HHH:#:HH::H##,  #:H::#::oooo:#,  #::H::#Ho##o:#,  #::#:H#:oooo##, ##H:H::#Ho##o:#, #:H::H:@Hoooo:#, #:::###::######, ##### ####, , ",
		"      #########,      #:::::::#,      #::H#H#:#,  ######::#:H:#,  #:::#:H::H::#, ##:H:::::###:#, #:::#H####:::#, #::::H:###:###, #####oo:@#:##,    #oooH:HH:#,    #ooo#::::#,    #ooo######,    #####, ",
		"####     ####,#::#######oo###,#:H:H:H::#oooo#,#:H:::HH:#BBBo#,#:H:H:H::#ooBo#,#::H:H:H:#BoBo#,##:H:H:H:oBoBo##,#::H:H:H:oBoBo@#,#::H:H:H:#BoBo##,#:H:H:H::#ooBo#,#:H:::HH:#BBBo#,#:H:H:H::#oooo#,#::#######oo###,####     ####",
		"      #####,#######:::#,#:::##o:::#,#::H#oo::###,##::ooo#HH:#####, #:Ho#oH:::::::#, #:H###H##:#:H:#, #:::#:::::HH#:#, ##HH#:##H#H:::#, #ooo:H@:H:::###, #ooo#H#:::###, #ooo::#####, #######, ",
		" ,   ####  ######,   #::####::::#,  ##B:::B:BB::#,  #:H:B::::B#:#,  #:o:::###:::#,  ######:::#@##,  #:B:o:B::BB:#,  #:::#:::#:::#,  ##B:::B:#H#:#,   #::#####:::#,   ####   #####, , ",
		" , , ,    #########,    #:::#:::#,    #:HHHHH:#,   ##:H:H:H:#,   #:H::@:::#,   #:H:####:##,   #::#ooooo:#,   ##::ooooo:#,    ##########, , ",
		" ,   #######,   #:::::#,   #:H:H:##,   #####oo#####,######ooBo::H:#,#::H@Hoooo#HH:#,#:::H:#H###:::#,#####:::::::###,    ###::####,      #::#,      ####, , ",
		" , , ,   #####,   #:::######,   #:H:oo:H:#,   ##H:ooHH@#,    #::oo:H:#,    #########, , , , , ",
		" , , ,    #####,    #:::######,  ###H#o:::::#,  #:H:ooo#:H:#,  #@:Ho#BH:::#,  ####::::####,     ######, , , , ",
		" ,    #####,#####:::#,#:::H:@:#,#::H:#o#####,##H:##o##::####, #::ooooo:H#::#, #:H##o##::#H:#, #:::#o##:::::#, ###:H:#####:##,   #:#H:::::H:#,   #::::###:::#,   ###### #####, ",
		" , ,    #######,    #::B::#,    #:@oH:#,    #:Ho::#,    #BoBBB#,    #::B::#,    #:HBH:#,    #::o::#,    #######, , , ",
		"  #########,  #::::#::#,###:#H::H:####,#::H::##oo#::###,#:#::H:#ooH:H::#,#:HH::H#oo::#::#,##::#::ooo#H:::#, #H:@:#ooo#:H::#, #::::#oooH:::##, #:##H:###:::##, #:::H:::::###, #::########, ####, ",
		"    ##########, ####oooooo::#, #:::ooooo#::#, #::#oooooo:##, ##:####H##H#, #@H::H:H:::###, #:HH::::##:::#, #:#::HH##::#:#, #:::H::#:HH::#, #::H::H:::#H:#, ####:::#:H:H:#,    #:::#:::::#,    ###########, ",
		"      #########,      #:::::::#,      #H:HHH::#,      #:::#:H:#,      #:::H@H:#,    ###H:H:#:##,    #:::H#H#:#,#####:#::#:::#,#ooo::#:H#:###,#ooooo:::#:#,#ooooo#:H#:#,########:::#,       #####, ",
		" ,  ##### ######,  #:::###::::#, ##:H:H:#H:#H#, #::H:@:H::H:##, #:#::##:#oooo#, #::##:H:#o##o#, ##::H::::oooo#,  #:HH:#H#oooo#,  #:::#:::#H:##,  #####:H::::#,      ####::##,         ####, ",
		"####,#::#,#::##########,#::::##:::::#,#oo#::::HH#:#,#oo::##:::H:###,#oo#::##H#:H::#,#oo:::#:@H:H::#,#oo#::#:H:H:::#,#:o:::#:H:H:###,#::#::#:::###,#::#::::###,#########, ",
		" ,         #####,        #:::::#,       #::H##::#,      #::#:::H:#,#  #  #:#::#:#:#, # #  #:H:H::H:#,  #######:#H#::#,  #::H:H::::::#,  #@ooH:BBo###,   #oooooo#####,    ############, , ",
		" ,  ########,  #::::::#,  #::H:::#####,  ####:::H:::#,  #::##H#:H::#,  #::::@#:#:#####, ##:##:H:H:HH:::#, #:::#::#:::#:::#,##:::############,#oooo#,#oooo#,######, ",
		" ,  ############,  #::::o:#:::#,  #:::HB:#:H:#,  #:::#o:#:###,  #::##o#:::#, ##::##o#:H:##, #:::#:o#H#::#, #:@:#:o:::H:#, #::##:BHH#::#, #:::#:o::::##, #:::########, #####, ",
		" , ,#########,#:::#:::##########,#::H:H::#:::#oooo#,##:H:H:H:H::#oooo#, #@H:H:H:H:HoBoBo#, #:H:H:H:H:HoBoBo#,##:H:H:H:H::#oooo#,#::H:H::#:::#oooo#,#:::#:::##########,#########, , ",
		" ,   ##########,  ##::##::::#####, ##:::H::#:H::H:#, #:::H##::HH#:::#, #::::H:::#:::::#, #H####:#####:::#, #:#:ooooooo:@:##,##:::oBoBoBo:#:##,#:::######:###::#,#:#H:::::H::::H:#,#:::#############,#####, "
		};

	public void init() {
		// Fetched once and kept, because keyDown draws changed tiles straight onto it.
		if (canvasGraphics == null)
			canvasGraphics = getGraphics();
		URL codeBase = getCodeBase();
		MediaTracker tracker = new MediaTracker(this);
		// getImage returns before the sheet is loaded. The crops are built on its source anyway,
		// and waitForAll below blocks until the sheet and every registered crop are ready, so the
		// first paint has all of its tiles.
		mainImg = getImage(codeBase, "images.gif");
		tracker.addImage(mainImg, 0);
		for (int i = 0; i<=MAX_IMG; i++) {
			xImg[i] = extractImage(xCoord[i]);
			tracker.addImage(xImg[i], i+1);
		}
		try {
			tracker.waitForAll();
		} catch (InterruptedException e) {
		}
		// The status field must exist before dat2Canvas runs, because dat2Canvas writes to it.
		setLayout(new BorderLayout());
		txtStatus = new TextField(25);
		txtStatus.setForeground(new Color(0xFFFFCC));
		txtStatus.setBackground(new Color(0x663333));
		txtStatus.setEditable(false);
		Container container = new Panel();
		container.add(txtStatus);
		container.add(btnP2);
		container.add(btnP);
		container.add(btnN);
		container.add(btnN2);
		container.add(btnR);
		container.add(btnU);
		add("South", container);
		// firstTime is set after the load, so the intro is up for the first paint; dat2Canvas
		// clears it whenever it finds it at 1.
		gLevel = 0;
		dat2Canvas(0);
		firstTime = 1;
	}
	
	/**
	 * Shifts gLevel by delta, then reloads the grid and clears the history. It returns false,
	 * leaving gLevel as it was, when the level has neither a parameter nor a built-in string. It
	 * does not repaint, so the caller must call paint for the new board and worker position to
	 * take effect.
	 */
	public boolean dat2Canvas(int delta) {
	/* Initial canvas from data objects
	 */
		int row, col, k;
		byte cell;
		String levelData;
		try {
			gLevel += delta;
			// Clamps rather than failing; for example level 3 with delta -10 loads level 0.
			if (gLevel<0) gLevel = 0;
			// A "dataN" applet parameter overrides the built-in level N, and it can also supply
			// levels beyond the end of biDat.
			levelData = getParameter("data"+ gLevel);
			if (levelData==null) levelData = biDat[gLevel];
		} catch (ArrayIndexOutOfBoundsException e) {
			// Reached when level N has no parameter and N is past the end of biDat, for example
			// +10 near the last level; gLevel goes back and nothing else changes.
			gLevel -= delta;
			return false;
		}
		// Cells that a short row or a missing row never reaches stay 0 (outside).
		for (row=0; row<=MAX_Y; row++)
			for (col=0; col<=MAX_X; col++)
				currCanvas[row][col] = 0;
		row = 0;
		col = 0;
		for (k=0; k<levelData.length(); k++) {
			// For example the run "#:@" stores 3, 1, 4 in consecutive columns.
			cell = (byte) (mCode.indexOf(levelData.charAt(k)) % 10);
			// A ',' (code 9) starts the next row. If a row runs past column MAX_X, the character
			// that overflows is dropped and a new row begins. Reading stops after row MAX_Y.
			if (cell>MAX_IMG || col>MAX_X) {
				row++; col = 0;
				if (row>MAX_Y) break;
			}
			else {
				if (cell<0) cell = 0;
				currCanvas[row][col++] = cell;
			}
		}
		// Initialize moves
		for (k=0; k<MAX_HIST; k++)
			xMove[k] = 0;
		// With mvPos at 0, undo has nothing to take back, and ^R toggles the intro instead of
		// restarting.
		mvPos = 0;
		txtStatus.setText(" Restarting game level "+ gLevel +".");
		// Clears the intro when a level loads after init, for example on the first level change.
		if (firstTime==1) {
			// first run
			firstTime = 0;
		}
		return true;
	}

	/**
	 * Translates each button into the key code that keyDown already handles. keyDown never reads
	 * the event, so passing the button event through is harmless. Returning true marks the event
	 * as handled.
	 */
	public boolean action(Event e, Object o) {
		int key = -1;
		if (e.target==btnP2) {
			// ^P - 10 levels back
			key = 16;
		}
		else if (e.target==btnP) {
			// < - previous level
			key = 44;
		}
		else if (e.target==btnN) {
			// > - next level
			key = 46;
		}
		else if (e.target==btnN2) {
			// ^N - 10 levels forward
			key = 14;
		}
		else if (e.target==btnR) {
			// ^R - restart
			key = 18;
		}
		else if (e.target==btnU) {
			// BS - undo one step
			key = 8;
		}
		// key stays -1 for events from any other component, so they do nothing.
		if (key>0) {
			keyDown(e, key);
		}
		return true;
	}


	/**
	 * Arrow keys set dx and dy and a direction code in histCode. Level commands set a negative
	 * histCode whose value plus 100 is the delta given to dat2Canvas.
	 */
	public boolean keyDown(Event e, int key) {
	/* Tiles: 0 outside, 1 floor, 2 target, 3 wall, 4 worker,
	/* 5 worker on target, 6 object, 7 object on target.
	*/
		int nx, ny, dx=0, dy=0, more=0, histCode=0, k;
		int fromCell, toCell, boxCell;
		String note = "";
		switch (key) {
		// 1004 to 1007 are the AWT 1.0 codes Event.UP, DOWN, LEFT and RIGHT.
		case 1004:
			dy = -1;
			histCode = 1; // dir
			break;
		case 1005:
			dy = 1;
			histCode = 3; // dir
			break;
		case 1006:
			dx = -1;
			histCode = 5; // dir
			break;
		case 1007:
			dx = 1;
			histCode = 7; // dir
			break;
		// 16, 14 and 18 are the control codes for Ctrl-P, Ctrl-N and Ctrl-R, and 44 and 46 are the
		// ASCII codes for ',' and '.'. The deltas work out as 100-110=-10, 100-90=+10, 100-100=0
		// (reload), 100-101=-1 and 100-99=+1.
		case 16:
			// set back 10 levels
			histCode = -110;
			break;
		case 14:
			// set next 10 levels
			histCode = -90;
			break;
		case 18:
			// with no move yet toggle the intro screen, otherwise restart the level
			if (mvPos==0) {
				// Flips between 0 and 1, and the full repaint shows or hides the intro.
				firstTime = (byte) (1- firstTime);
				paint(null);
				return true;
			}
			histCode = -100;
			break;
		case 44:
			// set back 1 level
			histCode = -101;
			break;
		case 46:
			// set next 1 level
			histCode = -99;
			break;
		case 8:
			// undo the last move
			if (mvPos<=0) return true;
			// mvPos is decremented first, so the slot read, with the same wrap as the recording,
			// holds the last recorded move.
			k = xMove[--mvPos % MAX_HIST];
			// Slots are zeroed on every level load and once undone, so a zero stops undo at the
			// level start or below the last MAX_HIST moves.
			xMove[mvPos % MAX_HIST] = 0;
			// A zero slot means there is no recorded move to take back.
			if (k<=0) return true;
			// Push codes are 9, 11, 13 and 15; for example 15 % 8 = 7 gives back "right" with more
			// = 5.
			if (k>8) {
				// object moved/pushed
				more = 5;
				k = k % 8;
				note = "(Pushed)";
			}
			// Codes 1 and 3 give dy = -1 (up) and dy = +1 (down).
			if (k<4) {
				dy = k - 2;
				if (dy>0) {
					note = "Down "+ note;
				}
				else {
					note = "Up "+ note;
				}
			}
			else {
				// Codes 5 and 7 give dx = -1 (left) and dx = +1 (right).
				dx = k - 6;
				if (dx>0) {
					note = "Right "+ note;
				}
				else {
					note = "Left "+ note;
				}
			}
			if (more>0) {
				// get/redraw the object
				nx = xPos +dx;
				ny = yPos +dy;
				// The object sits one cell past the worker in the move's direction; subtracting 5
				// turns 6 into floor 1 and 7 into target 2.
				currCanvas[ny][nx] -= 5;
				canvasGraphics.drawImage(
					xImg[ currCanvas[ny][nx] ], X_0+20*nx, Y_0+20*ny, this);
			}
			// get/redraw the worker
			currCanvas[yPos][xPos] += more - 3;
			canvasGraphics.drawImage(
			xImg[ currCanvas[yPos][xPos] ], X_0+20*xPos, Y_0+20*yPos, this);
			xPos -= dx;
			yPos -= dy;
			// Adding 3 puts the worker back: floor 1 becomes 4 and target 2 becomes 5.
			currCanvas[yPos][xPos] += 3;
			canvasGraphics.drawImage(
			xImg[ currCanvas[yPos][xPos] ], X_0+20*xPos, Y_0+20*yPos, this);
			// mvPos has already been decremented, so this shows the count of moves that remain.
			txtStatus.setText(" History #"+ mvPos +" : "+ note);
			return true;
		// An unknown key leaves dx, dy and histCode at 0, so after this message the code below
		// does nothing.
		default:
			txtStatus.setText(" Use ^P,<,>,^N,^R, or BS key.");
		}
		// Only level commands and unknown keys reach here with no direction. paint runs only after
		// a successful load, and its scan relocates the worker on the new board.
		if (dx==0 && dy==0) {
			// remaining is the level setting
			if (histCode<0 && dat2Canvas(100+ histCode))
				paint(null);
			return true;
		}
		nx = xPos +dx;
		ny = yPos +dy;
		fromCell = currCanvas[yPos][xPos];
		toCell = currCanvas[ny][nx];
		boxCell = 0;
		// Floor or target: the worker leaves (4→1 or 5→2) and enters (1→4 or 2→5).
		if (toCell==1 || toCell==2) {
			/* Valid moving to some free space;
			*/
			fromCell -= 3;	// away from me
			toCell += 3;	// including me
			more = 1; // plain move
		}
		else if (toCell==6 || toCell==7) { // object
			// The cell beyond the object must be floor or target; a wall (3), another object (6,
			// 7) or outside (0) blocks the push.
			boxCell = currCanvas[ny+dy][nx+dx];
			/* Valid push an object whenever there is no wall/object/worker
			/* beyond the object to push.
			*/
			if (boxCell==1 || boxCell==2) {
				// Trace: worker 4 at (4,3), object 6 at (5,3) and floor 1 at (6,3) moving right
				// become 1, 4 and 6, and histCode becomes 7+8=15.
				fromCell -= 3;	// slots away from me
				toCell -= 2;	// worker takes the object's place
				boxCell += 5;	// that object shall be out there
				more = 2; // push
				histCode += 8; // move+push
			}
		}
		// more stays 0 when the move or push is blocked, so nothing is drawn or recorded.
		if (more>0) {
			// check/redraw the empty/disabled slot
			currCanvas[yPos][xPos] = (byte)fromCell;
			currCanvas[ny][nx] = (byte)toCell;
			canvasGraphics.drawImage(xImg[fromCell],
				X_0+20*xPos, Y_0+20*yPos, this);
			canvasGraphics.drawImage(xImg[toCell],
				X_0+20*nx, Y_0+20*ny, this);
			// Updated here so that the next key, and undo, start from the new cell.
			yPos = ny;
			xPos = nx;
		}
		else {
			// blocked in that direction, do nothing
			return true;
		}
		if (more==2) {
			ny += dy;
			nx += dx;
			currCanvas[ny][nx] = (byte)boxCell;
			canvasGraphics.drawImage(xImg[boxCell],
				X_0+20*nx, Y_0+20*ny, this);
		}
		// Only moves that succeed are recorded. After MAX_HIST moves the oldest slot is
		// overwritten, which limits undo to the last 100.
		xMove[mvPos++ % MAX_HIST] = (byte)histCode;
		// count objects not yet on a target
		k = 0;
		// Objects that sit on targets are code 7, so only code 6 counts as load.
		for (ny=0; ny<=MAX_Y; ny++) for (nx=0; nx<=MAX_X; nx++) {
			if (currCanvas[ny][nx]==6) k++;
		}
		// Zero remaining means every object is on a target. Moves are still accepted afterwards.
		if (k==0) {
			txtStatus.setText(" Completed after "+ mvPos +" steps.");
		}
		else txtStatus.setText(" Step: "+ mvPos +",  Load: "+ k);
		return true;
	}

	/**
	 * The crop is described against mainImg's source even before that image has loaded, and its
	 * pixels are produced later, which is why init waits on the tracker.
	 */
	private Image extractImage(int[] r) {
	/* Extract image with a specific [x,y,w,h] coordinate from
	/* loaded main image, return as created image.
	*/
		CropImageFilter filter;
		filter = new CropImageFilter(r[0], r[1], r[2], r[3]);
		return createImage(
			new FilteredImageSource(mainImg.getSource(), filter));
	}

	public void paint(Graphics graphics) {
	/* Main image is created from its many 20x20 pixels of the components.
	/* Applet doesn't has constructor code, use init instead.
	*/
		int nx, ny;
		byte cell;
		int x, y;
		// A Graphics fetched here for paint(null) is disposed at the end.
		Graphics own = null;
		// keyDown calls paint(null) after level changes and intro toggles, so a Graphics is
		// fetched for that call.
		if (graphics==null) graphics = own = getGraphics();
        for (y=Y_0, ny=0; ny<=MAX_Y; ny++, y+=20) {
			for (x=X_0, nx=0; nx<=MAX_X; nx++, x+=20) {
				cell = currCanvas[ny][nx];
				// This scan is the only place that sets the worker's position after a load, so
				// keyDown's moves depend on a repaint having happened.
				if (cell==4 || cell==5) {
					// record current worker's position
					xPos = nx;
					yPos = ny;
				}
				// During the intro every cell is drawn as tile 0, so the board does not show
				// behind the text.
				if (firstTime==1 || cell>MAX_IMG)
					// fill the cell with empty from inital canvas 
					cell = 0;

				graphics.drawImage(xImg[cell], x, y, this);
			}
		}
		// The title line is also copied into the status field.
		if (firstTime==1) {
			// Inital Information
			y = 30;
			x = 15;
			graphics.setColor(new Color(0xFFFFCC));
			String s = "*SOKOBAN* (Java Applet version) 1999 by Dana Roe";
			graphics.drawString(s, x, y);
			txtStatus.setText(s);
			y += 25;
			graphics.drawString(
			"Objective of this game is to put every object into the marked place.", x, y);
			y += 15;
			graphics.drawString(
			"We can not pull the object, and we can only push one of it every time.", x, y);
			y += 25;
			graphics.drawString("Use arrow keys to move the worker.", x, y);
			y += 15;
			graphics.drawString(
			"Press [Ctrl]-R (or click X button) to restart the game.", x, y);
			y += 15;
			graphics.drawString("Press < to go to the previous level.", x, y);
			y += 15;
			graphics.drawString("Press > to go to the next level.", x, y);
			y += 15;
			graphics.drawString(
			"Press [Ctrl]-P (or << button) to go to 10 levels before.", x, y);
			y += 15;
			graphics.drawString(
			"Press [Ctrl]-N (or >> button) to go to 10 levels after.", x, y);
			y += 15;
			graphics.drawString(
			"Press Backspace (or U button) to undo until 100 last movement.", x, y);
			y += 25;
			graphics.drawString(
			"SOKOBAN is trademark by somebody else whose wrote this game for", x, y);
			y += 15;
			graphics.drawString(
			"the first time. I just convert it into Java Applet and hope you enjoy it.", x, y);
			y += 30;
			graphics.drawString(
			"Salam from Dana Roe - Jakarta, Indonesia.", x, y);
		}
		// Only the Graphics that was fetched here is disposed; the one passed in by the system is
		// left to its owner.
		if (own!=null) own.dispose();
	}

}
