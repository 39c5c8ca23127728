/*
 * Runs a full-screen canvas through an intro sequence and then through the game's room,
 * pause-board and message screens. enterLevel starts a thread on run(), which scrolls the intro
 * strip by lowering scrollX and repainting, shows three logo images, and then calls startGame,
 * which sets ready and calls initGame to load the sprites and images and build the minimap in
 * renderBoard. paint, keyPressed and keyReleased route by IM.mode; in mode 1 the canvas handles
 * them itself, and screenState chooses what paintGame draws and how keys act. Progress state such
 * as keyBytes, cellStates, scrollPos, columnIndex and the per-map searchLeft, slotStops and
 * actorHits arrays is static, and the save path writes it to a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that enterLevel can start a thread on this canvas. That thread either
 * plays the intro or, in state 111, waits and then quits.
 */
class MissionCanvas extends FullCanvas implements Runnable
{
	// screen states: 100 intro strip, 111 copyright screen, 101 logos
	public void paintSplash( Graphics g )
	{
		// States 100 and 111 share the black background, the backdrop and the strip animation.
		// State 111 only adds two text lines.
		if( screenState == 100 || 111 == screenState )
		{
			g.setColor( 0x000000 );
			g.fillRect( 0, 0, scrWidth, scrHeight );
			g.drawImage( backdropImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER );

			if( 111 == screenState )
			{
				g.setColor( 0xffffff );
				g.setFont( font );
				g.drawString( "studio.example/ImpossibleMission", centerX, scrHeight - (centerY >> 2), Graphics.BOTTOM | Graphics.HCENTER );
				g.drawString( "©2004 Example Studio", centerX, centerY >> 2, Graphics.TOP | Graphics.HCENTER );
			}

			// Each branch below first limits drawing to the strip band of stripHeight rows at
			// stripY. Only the last branch widens the clip to include the overflow rows under the
			// band.
			g.setClip( 0, stripY, scrWidth, stripHeight );

			// While scrollX is at or right of leftBound, the strip is drawn in two passes. The
			// first pass shows the strip from scrollX + 38 to rightBound. The second places a
			// cellWidth-wide piece of the strip's left end at scrollX, so that piece slides left
			// over a strip revealed behind it.
			if( scrollX >= leftBound )
			{
				// The width is zero or less while scrollX is within 38 pixels of rightBound, so at
				// first only the moving piece shows.
				g.clipRect( scrollX + 38,
							stripY,
							rightBound - (scrollX + 38),
							stripHeight );

				g.drawImage( stripImage, centerX, stripY, Graphics.TOP | Graphics.HCENTER );

				// The clip is reset before clipRect, because clipRect only intersects with the
				// current clip, and the first pass narrowed it.
				g.setClip( 0, stripY, scrWidth, stripHeight );
				g.clipRect( scrollX, stripY, cellWidth, stripHeight );

				g.drawImage( stripImage, scrollX, stripY, Graphics.TOP | Graphics.LEFT );
			}
			else if( scrollX == Integer.MIN_VALUE )
			{
				// changeScreen sets scrollX to Integer.MIN_VALUE to mean a still, centered strip.
				// This test must come before the next one: leftBound - Integer.MIN_VALUE overflows
				// to a negative int, which would wrongly pass the next check.
				g.drawImage( stripImage, centerX, stripY, Graphics.TOP | Graphics.HCENTER );
			}
			else if( leftBound - scrollX < centerX )
			{
				// Once scrollX is left of leftBound, the distance d = leftBound - scrollX grows
				// each frame. While d is under centerX, two white lines are drawn below the strip
				// at centerX - d and centerX + d. For example, with leftBound 38 and scrollX 32, d
				// is 6 and the lines stand at 82 and 94.
				g.drawImage( stripImage, centerX, stripY, Graphics.TOP | Graphics.HCENTER );

				// With no rows below the band there is nowhere to draw the lines. scrollX is
				// therefore moved a further centerX left, which puts d past centerX so the last
				// branch takes over on the next paint.
				if( stripOverflow == 0 )
				{
					scrollX-=centerX;
					return;
				}

				g.setColor( 0xffffff );

				// The clip covers only the rows under the band, between the two lines, and is 1 +
				// 2d pixels wide.
				g.setClip( centerX - (leftBound - scrollX), stripY + stripHeight,
							1 + ((leftBound - scrollX) << 1), stripOverflow );

				g.fillRect( centerX - (leftBound - scrollX), stripY + stripHeight, 1, stripOverflow );
				g.fillRect( centerX + (leftBound - scrollX), stripY + stripHeight, 1, stripOverflow );

				// Drawing the same image again inside this clip reveals its overflow rows between
				// the spreading lines.
				g.drawImage( stripImage, centerX, stripY, Graphics.TOP | Graphics.HCENTER );
			}
			else
			{
				// After the reveal, the whole image, overflow rows included, is drawn centered.
				g.setClip( 0, stripY, scrWidth, stripHeight + stripOverflow );
				g.drawImage( stripImage, centerX, stripY, Graphics.TOP | Graphics.HCENTER );
			}
		}
		else if( screenState == 101 )
		{
			// State 101 shows one logo at a time on black.
			g.setColor( 0x000000 );
			g.fillRect( 0, 0, scrWidth, scrHeight );

			// splashImage is dropped after one draw, so any later repaint in state 101 shows black
			// until run() loads the next logo.
			if( splashImage != null )
			{
				g.drawImage( splashImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER );
				// no longer need splash
				splashImage = null;
			}
		}
	}

	
	/**
	 * Runs its body once per process, because started is static. It sets the static ready flag, so
	 * enterLevel and the key handlers take the game route, then calls IM.app.returnToMenu before
	 * loading the game.
	 */
	private void startGame()
	{
		if( !started )
		{
			started = true;
			ready = true;
			IM.app.returnToMenu();
			initGame();
		}
	}
	
	
	public void run()
	{
		// In state 111, set through changeScreen, the thread only waits three seconds and then has
		// the app save settings and quit.
		if( 111 == screenState )
		{
			try{Thread.sleep( 3000 );}
			catch( InterruptedException ie ) { }
			IM.app.saveSettingsAndQuit();
			return;
		}
		
		// scrollX starts at the right screen edge and drops by scrollStep every frameDelay ms
		// until it is below -centerX. From 176 with steps of 6, that takes 45 frames, about 3.6
		// seconds, unless paintSplash moves scrollX further.
		scrollX = scrWidth;
		repaint();
		serviceRepaints();
		
		while( scrollX >= -centerX )
		{
			try{Thread.sleep( frameDelay );}
			catch( InterruptedException ie ) { }

			// Only the strip band and its overflow rows are repainted each frame, since nothing
			// else on the screen moves.
			repaint( 0, stripY, scrWidth, stripHeight + stripOverflow );
			
			scrollX-=scrollStep;
		}
		
		long timeTaken = System.currentTimeMillis();

		// The two time readings are taken back to back, so timeTaken is near zero and the sleep
		// below lasts close to one second.
		timeTaken = System.currentTimeMillis() - timeTaken;

		if( timeTaken < 1000 )
		{
			try{Thread.sleep( 1000 - timeTaken );}
			catch( InterruptedException ie ) { }
		}
		
		// Switching to state 101 and dropping both intro images before the logos lets the intro
		// images be collected. IM.app.startThread is called at this point.
		screenState = 101;
		
		backdropImage = null;
		stripImage = null;
		IM.app.startThread();
		
		String[] logoImages = { "b", "a", "c" };
		
		synchronized( this )
		{
			// splashIndex is static, so a later run() that reaches this loop after all three logos
			// goes straight to startGame. A logo that fails to load leaves splashImage null, so
			// its two-second slot shows black.
			while( splashIndex < 3 )
			{
				try{ splashImage = Image.createImage( new StringBuffer().append( "/" ).append( logoImages[splashIndex] ).toString() ); }
				catch( Exception e ) { }
				repaint();
				serviceRepaints();
				try{Thread.sleep( 2000 );}
				catch( InterruptedException ie ) { }
				splashIndex++;
			}
			
			startGame();
		}
	}
	
	
	/**
	 * Puts the canvas into screen scrId, with the strip drawn still because scrollX is
	 * Integer.MIN_VALUE. It clears ready and reruns enterLevel with no column shift; since ready
	 * is now false, that reloads the intro images and starts a new run() thread. For example,
	 * changeScreen(111) shows the text screen for three seconds and then quits.
	 */
	protected void changeScreen( byte scrId )
	{
		scrollX = Integer.MIN_VALUE;
		screenState = scrId;
		ready = false;
		enterLevel( 0 );
	}
	
	
	/**
	 * Does all its setup through enterLevel, so a canvas built while ready is false starts the
	 * intro thread at once.
	 */
	MissionCanvas( int columnDelta )
	{
		enterLevel( columnDelta );
	}
	
 	protected void enterLevel( int columnDelta )
    {
		// columnDelta shifts columnIndex first; the constructor passes its argument here.
		columnIndex+=columnDelta;
		// Clearing paused, the background offset, the save-notice time and lastKey means a level
		// is never entered mid-step or with an old key still acting.
		paused = false;
		bgOffset = 0;

		pauseUntil = 0;
		lastKey = 0;

		// Row 6 is the pause board's last row, which returns to the room on '5' or key -6.
		selectedRow = 6;
		message = "";
		System.gc();

		// Once the game is ready, only the game resources are reloaded. Before that, the intro
		// images are loaded, the strip geometry is derived and the intro thread is started.
		if( ready )
		{
			initGame();
		}
		else
		{
			// UI images
			backdropImage = IM.loadImage( backdropImage, "/mf0" );
			stripImage = IM.loadImage( stripImage, "/mf1" );

			// stripOverflow is how far the strip image reaches below the 35-row band. paintSplash
			// reveals those rows between its two lines.
			stripOverflow = stripImage.getHeight() - stripHeight;
			// strip positions
			stripY = centerY - 17;
			// leftBound centers the image on the screen. For example, a 100-pixel-wide image on
			// the 176-pixel screen gives leftBound 88 - 50 = 38 and rightBound 38 + 100 - 10 =
			// 128.
			leftBound = centerX - (stripImage.getWidth() >> 1);
			rightBound = leftBound + stripImage.getWidth() - 10;
		
			new Thread( this ).start();
		}
    }


    /**
     * Reads one map record from /map2.dat and returns its descriptor int. The caller's arrays are
     * filled only when frameData is non-null, so passing null just fetches the descriptor. Any
     * exception is swallowed, and the method returns whatever descriptor was read, or 0 if none
     * was.
     */
    protected static int loadMap( int roomIndex, byte[][] frameData, short[] slots,
								  int[] actors, short[] pickups )
    {
		int descriptor = 0;
		
		try
		{
			DataInputStream dataInputStream = new DataInputStream( ownerClass.getResourceAsStream( "/map2.dat" ) );
			
			// The short at 2*roomIndex gives the distance from just after it to this map's record.
			// The record holds the descriptor int, 4x8 frameData bytes, slotCount shorts, actorCount
			// ints and pickupCount shorts. Caller arrays must hold at least those counts.
			dataInputStream.skipBytes( roomIndex * 2 );
			// The skip distance is read from the table entry itself, so the stream ends up at the
			// start of this map's record.
			dataInputStream.skipBytes( dataInputStream.readShort() );
				
			descriptor = dataInputStream.readInt();
		
			// map descriptor bit fields
			byte slotCount          = (byte) Sprite.extractBits( descriptor, 11, 3, false ),
				actorCount          = (byte) Sprite.extractBits( descriptor, 14, 4, false ),
				pickupCount         = (byte) Sprite.extractBits( descriptor, 18, 4, false );

			if( frameData != null )
			{
				for( byte i = 0; i < 4; i++ )
				{
					for( int j = 0; j < 8; j++ )
					{
				  		frameData[i][j] = dataInputStream.readByte();
					}
				}
			
				boolean firstLoad = false;
				
				// The per-map arrays are created only on the first load of a map. Later visits
				// leave slotStops, searchLeft and actorHits as they are, so the changes made in
				// them last across visits and are written by the save.
				if( searchLeft[roomIndex] == null )
				{
					firstLoad = true;
					slotStops[roomIndex] = new byte[slotCount];
					searchLeft[roomIndex] = new byte[pickupCount];
				
					actorHits[roomIndex] = new byte[actorCount];
				}
			
				for( byte i = 0; i < slotCount; i++ ) 
				{
					slots[i] = dataInputStream.readShort();
				
					if( firstLoad )
						slotStops[roomIndex][i] = (byte) (3 + Sprite.extractBits( slots[i], 24, 2, false ));
				}

				for( byte i = 0; i < actorCount; i++ ) 
				{
					actors[i] = dataInputStream.readInt();
				
					if( firstLoad )
					{
						// The hitPoints table has eight entries, so only field values 0 to 7 can
						// index it. A larger value would throw, and the catch would end the read.
						byte[] hitPoints = new byte[] { 5, 5, 2, 3, 4, 5, 1, 1 };
                    
						actorHits[roomIndex][i] = hitPoints[Sprite.extractBits( actors[i], 0, 5, false )];
					}
				}
			
				for( byte i = 0; i < pickupCount; i++ )
				{
					pickups[i] = dataInputStream.readShort();
				
					if( firstLoad )
						searchLeft[roomIndex][i] = (byte) frameRects[Sprite.extractBits( pickups[i], 16, 4, false )][1];
				}
			}

			dataInputStream.close();
		}
		catch( Exception ex ) { }
		
		return descriptor;
    }

	
	// writes the wall segments of one kind into the room map
    private static void fillCells( byte kind, byte[][] map, byte[][] runs )
    {
		// Each run is {fixed index, first, last}. Kinds 0 and 2 run down a column (map[j][fixed]),
		// while kinds 1 and 3 run along a row (map[fixed][j]).
		if( kind == 2 )
		{
			for( byte i = 0; i < runs.length; i++ )
			{
				byte fixed = runs[i][0],
					from = runs[i][1],
					to = runs[i][2];

				for( int j = from; j <= to; j++ )
				{
				    map[j][fixed] = 2;
				}

				// The end cells are written after the fill, so a one-cell run, where from equals
				// to, ends up as 3.
				map[from][fixed] = 1;
				map[to][fixed] = 3;
			}
		}
		else if( kind == 3 )
		{
			for( byte i = 0; i < runs.length; i++ )
			{
				byte fixed = runs[i][0],
					from = runs[i][1],
					to = runs[i][2];

				for( int j = from; j <= to; j++  )
				{
					// Every column divisible by 5 gets 6 instead of 5. For example, a run {4, 3,
					// 7} writes 4, 5, 6, 5, 7 into columns 3 to 7 of row 4.
					map[fixed][j] = (byte) (j % 5 == 0 ? 6 : 5);
				}

				map[fixed][from] = (byte) (from % 5 == 0 ? 6 : 4);
				map[fixed][to] = 7;
			}
		}
		else if( kind == 0 )
		{
			for( byte i = 0; i < runs.length; i++ )
			{
				byte fixed = runs[i][0],
					from = runs[i][1],
					to = runs[i][2];

				for( int j = from; j <= to; j++  )
				{
					// Kinds 0 and 1 write a plain 25 along the whole run, with no distinct end
					// cells.
					map[j][fixed] = 25;
				}
			}
		}
		else if( kind == 1 )
		{
			for( byte i = 0; i < runs.length; i++ )
			{
				byte fixed = runs[i][0],
					from = runs[i][1],
					to = runs[i][2];

				for( int j = from; j <= to; j++ )
				{
				    map[fixed][j] = 25;
				}
			}
		}
    }


    /**
     * Builds a 21x40 cell map for one room from /room2.dat. If reading fails, the map is returned
     * as filled so far, which may be all zeros.
     */
    protected static byte[][] loadRoom( int roomIndex )
    {
		byte[][] map = new byte[21][40];
		
		try
		{
			DataInputStream dataInputStream = new DataInputStream( ownerClass.getResourceAsStream( "/room2.dat" ) );

			dataInputStream.skipBytes( roomIndex * 2 );      
			dataInputStream.skipBytes( dataInputStream.readShort() );

			int descr = dataInputStream.readInt();

			// room descriptor bit fields
			byte[] defSizes = new byte[5];
			// Fields 1 to 4 of the descriptor give how many 3-byte runs follow for kinds 0 to 3,
			// in that order.
			defSizes[0] = (byte) Sprite.extractBits( descr, 0, 8, false );
			defSizes[1] = (byte) Sprite.extractBits( descr, 8, 6, false );
			defSizes[2] = (byte) Sprite.extractBits( descr, 14, 6, false );
			defSizes[3] = (byte) Sprite.extractBits( descr, 20, 6, false );
			defSizes[4] = (byte) Sprite.extractBits( descr, 26, 6, false );

			byte[][][] roomDef = new byte[4][][];
        
			for( byte i = 0; i < 4; i++ )
			{
				roomDef[i] = new byte[defSizes[i + 1]][];
            
				for( int j = 0; j < roomDef[i].length; j++ )
				{
					roomDef[i][j] = new byte[3];
                
					for( int k = 0; k < 3; k++ )
					{
						roomDef[i][j][k] = dataInputStream.readByte();
					}
				}

				// Kinds are written in order 0 to 3, so at a crossing a later kind's cell replaces
				// an earlier one.
				fillCells( i, map, roomDef[i] );
			}

			dataInputStream.close();
		}
		catch( Exception ex ) { }
		
		return map;
    }

	
    private void initGame()
    {
		// Enters the room screen before the images are loaded. paintGame draws nothing until
		// tileSheet is set.
		screenState = 1;
		
		System.gc();

		// loadMap and loadRoom open their data through ownerClass, so it must be set before either
		// of them is called.
		ownerClass = getClass();

		// The piece layout, the piece count and the play clock are created only on the first call.
		// Later calls keep the progress that the save path writes.
		if( keyBytes == null )
		{
			keyBytes = generateKeys();
			keyCount = 0;
			startTime = System.currentTimeMillis();
		}

		// player sprite
		if( player == null )
		{
			// frame data for the player sprite sheet
			final int[][] playerFrames =
			{
				Sprite.packInts( 0, 1, 20, 31, 5, 1 ),
				Sprite.packInts( 20, 2, 18, 30, 6, 2 ),
				Sprite.packInts( 38, 0, 25, 32, 2, 0 ),
				Sprite.packInts( 63, 1, 26, 31, 1, 1 ),
				Sprite.packInts( 89, 2, 18, 30, 5, 2 ),
				Sprite.packInts( 107, 0, 26, 32, 2, 0 ),
				Sprite.packInts( 133, 1, 24, 31, 1, 0 ),
				Sprite.packInts( 157, 3, 15, 29, 8, 3 ),
				Sprite.packInts( 172, 2, 27, 30, 2, 2 ),
				Sprite.packInts( 199, 2, 28, 21, 2, 2 ),
				Sprite.packInts( 227, 0, 20, 22, 5, 0 ),
				Sprite.packInts( 235, 23, 22, 20, 3, 0 ),
				Sprite.packInts( 0, 32, 28, 21, 1, 0 ),
				Sprite.packInts( 31, 32, 21, 30, 2, 0 ),
				Sprite.packInts( 52, 37, 19, 27, 11, 5 ),
				Sprite.packInts( 71, 32, 25, 32, 2, 0 ),
				Sprite.packInts( 96, 33, 24, 31, 6, 1 ),
				Sprite.packInts( 120, 33, 22, 31, 7, 1 ),
				Sprite.packInts( 142, 33, 24, 31, 6, 1 ),
				Sprite.packInts( 166, 32, 21, 32, 6, 0 ),
				Sprite.packInts( 187, 32, 12, 32, 10, 0 ),
				Sprite.packInts( 199, 35, 17, 29, 10, 3 ),
				Sprite.packInts( 216, 39, 19, 25, 10, 7 ),
				Sprite.packInts( 235, 43, 26, 21, 10, 11 ),
				Sprite.packInts( 0, 55, 30, 9, 10, 23 ),
	
				Sprite.packInts( 0, 65, 20, 31, 5, 1 ),
				Sprite.packInts( 20, 66, 18, 30, 6, 2 ),
				Sprite.packInts( 38, 64, 25, 32, 2, 0 ),
				Sprite.packInts( 63, 65, 26, 31, 1, 1 ),
				Sprite.packInts( 89, 66, 18, 30, 5, 2 ),
				Sprite.packInts( 107, 64, 26, 32, 2, 0 ),
				Sprite.packInts( 133, 65, 24, 31, 1, 0 ),
				Sprite.packInts( 157, 67, 15, 29, 8, 3 ),
				Sprite.packInts( 172, 66, 27, 30, 2, 2 ),
				Sprite.packInts( 199, 66, 28, 21, 2, 2 ),
				Sprite.packInts( 227, 64, 20, 22, 5, 0 ),
				Sprite.packInts( 235, 87, 22, 20, 3, 0 ),
				Sprite.packInts( 0, 96, 28, 21, 1, 0 ),
				Sprite.packInts( 31, 96, 21, 30, 2, 0 ),
				Sprite.packInts( 52, 101, 19, 27, 11, 5 ),
				Sprite.packInts( 71, 96, 25, 32, 2, 0 ),
				Sprite.packInts( 96, 97, 24, 31, 6, 1 ),
				Sprite.packInts( 120, 97, 22, 31, 7, 1 ),
				Sprite.packInts( 142, 97, 24, 31, 6, 1 ),
				Sprite.packInts( 166, 96, 21, 32, 6, 0 ),
				Sprite.packInts( 187, 96, 12, 32, 10, 0 ),
				Sprite.packInts( 199, 99, 17, 29, 10, 3 ),
				Sprite.packInts( 216, 103, 19, 25, 10, 7 ),
				Sprite.packInts( 235, 107, 26, 21, 10, 11 ),
				Sprite.packInts( 0, 119, 30, 9, 10, 23 )
			};

			// The last 25 frames entries repeat the first 25 sixty-four pixels lower. Each
			// animationSets entry lists frame n and n + 25 in parallel.
			player = new Sprite(
									30,
									IM.loadImage( null, "/h" ),
									animationSets[0],
									playerFrames,
									73,
									31 );
			
			// Loaded only together with the player sprite, so it is loaded once per process.
			itemImage = IM.loadImage( itemImage, "/is" );
		}
		
		// rest of the images
		tileSheet = IM.loadImage( tileSheet, "/s" );
		// The images are passed back to IM.loadImage with their current values on every call.
		cellImage = IM.loadImage( cellImage, "/u" );
		hudImage = IM.loadImage( hudImage, "/v" );
		topImage = IM.loadImage( topImage, "/w" );

		stripTiles = IM.loadImage( stripTiles, "/strip.png" );

		markerImage = IM.loadImage( markerImage, "/r" );

		progressImage = IM.loadImage( progressImage, "/pb" );
		cursorImage = IM.loadImage( cursorImage, "/cursor.png" );
		
		// Must run last: renderBoard uses cellImage and the player sprite created above.
		renderBoard();
	}


	public void hideNotify()
	{
		// MicroEmulator also sends a hide after setCurrent of the screen already shown; a phone
		// hides only a screen that is no longer shown.
		if( isShown() ) return;
		// The hide time is kept so that showNotify can move startTime forward by the time spent
		// away.
		hideTime = System.currentTimeMillis();
		IM.app.pauseApp();
		paused = true;
		// Unless mode 2 is active or the intro states are showing, hiding also switches the app to
		// state 7, as the right soft key does.
		if( IM.mode != 2 && screenState != 101 && screenState != 111 && screenState != 100 )
		{
			IM.app.setState( (byte) 7 );
		}
	}
	

	public void showNotify()
	{
		if( hideTime > 0 )
		{
			// Moving startTime later by the hidden span keeps the pause-board clock from counting
			// time away. For example, after a 5000 ms hide, the clock reads 5 seconds less than
			// wall time would give.
			startTime+=(System.currentTimeMillis() - hideTime);
		}
		
		hideTime = 0;
		
		// MicroEmulator calls this before the screen is current, where startApp would show the
		// screen that hid the game again; the repaint loop it restarts did not stop there.
		if( paused && isShown() )
			IM.app.startApp();

		paused = false;

		// serviceRepaints is only forced while the canvas is on screen.
		repaint();
		if( isShown() ) serviceRepaints();
	}

	
    protected void renderBoard()
    {	
		// Redraws the 120x48 minimap buffer from the base image, marks the door next to the
		// player, redraws the revealed cells, copies the current shaft layout into visibleCells
		// and draws the current cell.
		mapImage = IM.loadImage( mapImage, "/t" );		

		if( bufferImage == null )
		{
			// The buffer is created once and reused. Its Graphics is fetched again on each call.
			bufferImage = Image.createImage( 120, 48 );
		}
	
		bufferGraphics = bufferImage.getGraphics();

		bufferGraphics.drawImage( mapImage, 0, 0, Graphics.TOP | Graphics.LEFT );

		// mark the door cell beside the player on the minimap
		if( player.x > centerX )
		{
			// xCol is the odd rowCodes column of the current shaft, and its door cells are xCol -
			// 1 and xCol + 1. doorIds is indexed by half the cell column: (xCol + 1) >> 1 is
			// columnIndex + 1 and (xCol - 1) >> 1 is columnIndex, the same doors moveAlongRow
			// leaves through.
			int xCol = columnIndex * 2 + 1;
        
			// The xCol < 16 test keeps xCol + 1 inside the 17 columns. Only cells with a positive
			// rowCodes value are marked.
			if( xCol < 16 && rowCodes[currentRow][xCol + 1] > 0 )
			{
				// A door leading to room 7 gets state 13. Other doors get 12 until
				// LevelCanvas.pickedUp is set, and 1 after that.
				if( doorIds[currentRow][(xCol + 1) >> 1] == 7 )
				{
					cellStates[currentRow][xCol + 1] = 13;
				}
				else
				{
					if( !LevelCanvas.pickedUp )
					{
						cellStates[currentRow][xCol + 1] = 12;
					}
					else
					{
						cellStates[currentRow][xCol + 1] = 1;
					}
				}
			}
		}
		else
		{
			int xCol = columnIndex * 2 + 1;
        
			// On the left, xCol > 0 keeps xCol - 1 in range, and the same marks apply.
			if( xCol > 0 && rowCodes[currentRow][xCol - 1] > 0 )
			{
				if( doorIds[currentRow][(xCol - 1) >> 1] == 7 )
				{
					cellStates[currentRow][xCol - 1] = 13;
				}
				else
				{
					if( !LevelCanvas.pickedUp )
					{
						cellStates[currentRow][xCol - 1] = 12;
					}
					else
					{
						cellStates[currentRow][xCol - 1] = 1;
					}
				}
			}
		}

		final int[] mapXY = { 0, 0, 6, 6, 9, 6, 102, 36 };

		// Every cellStates entry is drawn over the base map, so cells revealed earlier stay
		// visible.
		Sprite.drawTiles( bufferGraphics, cellImage, cellStates, mapXY );
		Sprite.drawTiles( bufferGraphics, cellImage, cellStates, mapXY );

		// Each row's shaft code at the current column selects frameTables[code - 2], and its six
		// row references go into visibleCells at i * 6. System.arraycopy copies references here,
		// so visibleCells rows share their arrays with frameTables. Odd-column codes are 2, 3 and
		// 5 to 11, which never select the empty table at index 2.
		for( byte i = 0; i < rowCodes.length; i++ )
		{
			System.arraycopy( frameTables[rowCodes[i][columnIndex * 2 + 1] - 2], 0, visibleCells, i * 6, 6 );
		}

		// Rows 36 to 38 take the first three rows of frameTables[6], which fills all 39 rows.
		System.arraycopy( frameTables[6], 0, visibleCells, 36, 3 );

		// -scrollPos[1] / 32 / 3 / 2 turns the vertical scroll into a room row, with six 32-pixel
		// tiles per row. For example, scrollPos[1] = -384 gives row 2.
		drawCell( -scrollPos[1] / 32 / 3 / 2, columnIndex * 2 + 1 );
    }


	public void paint( Graphics g )
	{
		// Mode 1 is drawn by this canvas. Other modes go to IM.game or IM.dialog, and any other
		// value draws nothing.
		switch( IM.mode )
		{
			case 0:
				IM.game.paint( g );
			break;
			
			case 1:
				paintGame( g );
			break;
			
			case 2:
				IM.dialog.paint( g );
			break;

			default: break;
		}
	}
	
	
	// screen states: 1 room, 2 pause board, 55/56 message
	private void paintGame( Graphics g )
	{
		// State 55 draws text 23 once and then moves to 56. On the following paint, the message
		// stored by showMessage goes to IM.app.loadGame, and painting continues with whatever
		// state that leaves.
		if( screenState == 55 )
		{
			g.setColor( 0x000000 );
			g.fillRect( 0, 0, scrWidth, scrHeight );

			g.setColor( 0xffffff );
			g.drawString( IM.app.texts[23],
								centerX,
								centerY,
								Graphics.BOTTOM | Graphics.HCENTER );
			
			screenState = 56;
			return;
		}
		else if( screenState == 56 )
		{
			IM.app.loadGame( message );
		}
		
		if( screenState >= 100 )
		{
			paintSplash( g );
			return;
		}
		else if( tileSheet == null )
		{
			return;
		}

		try
		{
			// Movement and scrolling advance inside paint, so the game's speed follows the rate of
			// repaints.
			updateCursor();

			switch( screenState )
			{
				case 1:
					// Draws in this order: room tiles, HUD, optional marker, player, top image,
					// minimap with the player dot, black separators, and the side strips.
					Sprite.drawTiles( g, tileSheet, visibleCells, scrollPos );

					g.setClip( 0, 0, scrWidth, scrHeight );

					g.drawImage( hudImage, centerX, 0, Graphics.TOP | Graphics.HCENTER );

					if( showMarker )
					{
						g.drawImage( markerImage, centerX, 28, Graphics.TOP | Graphics.HCENTER );
					}

					player.paint( g, 0, 0 );

					g.setClip( 0, 0, scrWidth, scrHeight );

					// When scrolled to the top, the top image sits at y 0. From scrollPos[1] =
					// -992 down, it is drawn at 152 + scrollPos[1] + 1008; for example, -1152
					// gives y 8.
					if( scrollPos[1] >= 0 )
					{
						g.drawImage( topImage, centerX, 0, Graphics.TOP | Graphics.HCENTER );
					}
					else if( scrollPos[1] / 32 + 30 < 0 )
					{
						g.drawImage( topImage, centerX, 152 + (scrollPos[1] + 1024 - 16),
									Graphics.TOP | Graphics.HCENTER );
					}

					g.setClip( 0, 0, scrWidth, scrHeight );
					g.drawImage( bufferImage, 28, 158, Graphics.TOP | Graphics.LEFT );

					g.setColor( 0xffffff );

					// The player dot is placed from the shaft and the scroll. For example,
					// columnIndex 2 and scrollPos[1] = -384 put it at x 69, y 178.
					g.fillRect( 43 + columnIndex * 2 * 6 + 2, 166 - (scrollPos[1] / 32), 2, 2 );

					g.setClip( 0, 0, scrWidth, scrHeight );

					g.setColor( 0x000000 );
					// The black bars at x 24 to 27 and 148 to 151 separate the play area from the
					// side strips.
					g.fillRect( 24, 0, 4, scrHeight );
					g.fillRect( 148, 0, 4, scrHeight );

					// draw background
					for( int i = -24; i < 256; i+=24 )
					{ 
						Sprite.drawClipped( g, stripTiles, false, 0, 0, 24, 24, 0, i + bgOffset );
						Sprite.drawClipped( g, stripTiles, true,  0, 0, 24, 24, 152, i + bgOffset );
					}

					// While scrolling, bgOffset moves by 2 against the scroll direction and wraps
					// between 0 and 24, the tile height, so the 24-pixel tiles repeat without a
					// visible seam.
					if( scrollDirection != 0 ) 
					{
                        bgOffset += scrollDirection > 0 ? -2 : 2;
                    
						if( bgOffset >= 24 )
						{
							bgOffset = 0;
						}
						else if( bgOffset <= 0 )
						{
							bgOffset = 24;
						}
                	}
				break;

				case 2:
					g.setColor( 0x000000 );
					g.fillRect( 0, 0, scrWidth, scrHeight );
					g.setColor( 0x333333 );
					// The pause board's grid is a 90x90 square at (36, 59), made of three 30-pixel
					// cells each way.
					g.fillRect( 36, 59, 90, 90 );

					g.drawImage( progressImage, 129, 59, Graphics.TOP | Graphics.LEFT );

					// Gives the cursor's y offset for each of the seven selectable rows, 0 to 6.
					byte[] rowsSizes = { 6, 15, 29, 41, 59, 70, 83 };

					g.drawImage( cursorImage, 129, 59 + rowsSizes[selectedRow], Graphics.TOP | Graphics.LEFT );

					// For two seconds after a successful save, only the notice text is drawn.
					if( pauseUntil > System.currentTimeMillis() )
					{
						g.setColor( 0xffffff );
						g.drawString( IM.app.texts[24], 38, 104, Graphics.BOTTOM | Graphics.LEFT );
						return;
					}

					switch( selectedRow )
					{
						case 0: case 1: case 2: case 3:
							// Each piece value v belongs to board (v - 1) / 9 and sits in cell v %
							// 9, laid out column by column. For example, v = 14 is on board 1,
							// cell 5, drawn at (66, 119). Values 37 to 39 give board 4, so they
							// never appear on rows 0 to 3.
							for( int i = 0; i < keyCount; i++ )
							{
								if( keyBytes[i] != 0 && ((keyBytes[i] - 1) / 9) == selectedRow )
								{
									int cell = keyBytes[i] % 9;

									g.setClip( 36 + ((cell / 3) * 30), 59 + ((cell % 3) * 30), 30, 30 );

									// Rows 2 and 3 draw the image 90 pixels further left, so the
									// part of it 90 pixels to the right shows through the clip.
									// processKeyPress picks the image for rows 0 to 3.
									if( pieceImage != null )
									{
										if( selectedRow > 1 )
											g.drawImage( pieceImage, -54, 59, Graphics.TOP | Graphics.LEFT );
										else
											g.drawImage( pieceImage, 36, 59, Graphics.TOP | Graphics.LEFT );
									}
								}
							}
						
							// The outer square and the two 30-pixel bands draw the 3x3 grid lines.
							g.setClip( 0, 0, scrWidth, scrHeight );
							g.setColor( 0xffffff );
							g.drawRect( 36, 59, 90, 90 );
							g.drawRect( 36, 89, 90, 30 );
                        
							g.drawRect( 66, 59, 30, 90 );
						break;

						default:
							g.setColor( 0xffffff );

							// The elapsed time is shown on a clock starting at 12. For example,
							// 3725 seconds gives 62 minutes and 1 hour, shown as 13:02:05.
							int diff = (int) ((System.currentTimeMillis() - startTime) / 1000);
        
							int intMins = diff / 60;
							int hours = intMins / 60;

							diff = diff % 60;
							intMins = intMins - (hours * 60);
        
							// the clock starts at 12 o'clock
							hours+=12;

							String HOUR = new StringBuffer().append( hours ).append( "" ).toString();

							String mins = new StringBuffer().
										append( HOUR ).
										append( ":" ).
										append( (intMins < 10 ? "0" : "") ).
										append( intMins ).
										toString();

							String secs = new StringBuffer().
										append( mins ).
										append( ":" ).
										append( (diff < 10 ? "0" : "") ).
										append( diff ).
										toString();

							g.drawString( secs, 39, 62, Graphics.TOP | Graphics.LEFT );

							// The counters are zero-padded to two digits only when they are below
							// 10.
							String string = new StringBuffer().
											append( (LevelCanvas.stock < 10 ? "0" : "") ).
											append( LevelCanvas.stock ).
											toString();

							g.drawString( string, 65, 84, Graphics.TOP | Graphics.LEFT );
						
							string = new StringBuffer().
											append( (LevelCanvas.bonusCount < 10 ? "0" : "") ).
											append( LevelCanvas.bonusCount ).
											toString();

							g.drawString( string, 65, 103, Graphics.TOP | Graphics.LEFT );
						
							string = new StringBuffer().
											append( (LevelCanvas.bulbs < 10 ? "0" : "") ).
											append( LevelCanvas.bulbs ).
											toString();

							g.drawString( string, 65, 122, Graphics.TOP | Graphics.LEFT );

							// The three icons come from itemImage at source x 0, 15 and 30.
							Sprite.drawClipped( g, itemImage, false, 0, 0, 16, 16, 39, 84 );
							Sprite.drawClipped( g, itemImage, false, 15, 0, 16, 16, 39, 103 );
							Sprite.drawClipped( g, itemImage, false, 30, 0, 16, 16, 39, 122 );
					}
				break;

				default: break;
			}
		}
		catch( Exception e ) { }
	}

	// random distribution of the puzzle pieces
	private byte[] generateKeys()
	{
		// Sorting 64 {random, index} pairs by their random value yields a random ordering of the
		// indices 0 to 63.
		Random randomGenerator = new Random( System.currentTimeMillis() );
		
		int[][] keys = new int[64][2];

		for( int i = 0; i < keys.length; i++ )
		{
			keys[i][0] = randomGenerator.nextInt();
			keys[i][1] = i;
		}

		// sort random list with selection sort
		for( int i = 0; i < keys.length - 1; i++ )
		{
			for( int j = i + 1; j < keys.length; j++ )
			{
				if( keys[i][0] > keys[j][0] )
				{
					int tmp = keys[i][0];
					keys[i][0] = keys[j][0];
					keys[j][0] = tmp;

					tmp = keys[i][1];
					keys[i][1] = keys[j][1];
					keys[j][1] = tmp;
				}
			}
		}

		// Builds 16 groups of 8 entries: four empty ones (0) and four piece values.
		int[][][] activeKeys = new int[16][8][2];

		for( int i = 0; i < 16; i++ )
		{
			for( int j = 0; j < 8; j++ )
			{
				activeKeys[i][j][0] = randomGenerator.nextInt();

				if( j < 4 )
				{
					activeKeys[i][j][1] = 0;
				}
				else
				{
					// Group i takes ordering entries 4i to 4i + 3, so all 64 are used once across
					// the groups. Values 1 to 36 stay distinct, while 37 to 46, 47 to 55 and 56 to
					// 64 fold into 37, 38 and 39, appearing 10, 9 and 9 times.
					activeKeys[i][j][1] = keys[i * 4 + (j - 4)][1] + 1;

					if( activeKeys[i][j][1] > 0x24 && activeKeys[i][j][1] <= 0x2E )
					{
						activeKeys[i][j][1] = 0x25;
					}
					else if( activeKeys[i][j][1] > 0x2E && activeKeys[i][j][1] <= 0x37 )
					{
						activeKeys[i][j][1] = 0x26;
					}
					else if( activeKeys[i][j][1] > 0x37 && activeKeys[i][j][1] <= 0x40 )
					{
						activeKeys[i][j][1] = 0x27;
					}
				}
			}
		}

		// Sorting each group on its own random values scatters its four pieces among its eight
		// places.
		for( int i = 0; i < 16; i++ )
		{
			for( int j = 0; j < activeKeys[i].length - 1; j++ )
			{
				for( int k = j + 1; k < activeKeys[i].length; k++ )
				{
					if( activeKeys[i][j][0] > activeKeys[i][k][0] )
					{
						int tmp = activeKeys[i][j][0];

						activeKeys[i][j][0] = activeKeys[i][k][0];
						activeKeys[i][k][0] = tmp;

						tmp = activeKeys[i][j][1];
						activeKeys[i][j][1] = activeKeys[i][k][1];
						activeKeys[i][k][1] = tmp;
					}
				}
			}
		}

		// The result has 128 bytes in 16 blocks of 8. It holds 64 zeros and 64 piece values, and
		// the save path writes exactly these 128 bytes.
		byte[] oneDimActiveKeys = new byte[16 * 8];

		for( int i = 0; i < oneDimActiveKeys.length; i++ )
		{
			oneDimActiveKeys[i] = (byte) activeKeys[i / 8][i % 8][1];
		}

		return oneDimActiveKeys;
	}


	public void keyReleased( int i )
	{
		// Only modes 0 and 1 react to releases. Mode 2 ignores them.
		switch( IM.mode )
		{
			case 0:
				IM.game.keyReleased( i );
			break;

			case 1:
				processKeyRelease( i );
			break;

			default: break;
		}
	}


	private void processKeyRelease( int i )
	{
		// Keys are ignored until startGame has set ready.
		if( !ready )
			return;
		
		// With nokiaKeys, digits 1, 4 and 7 become -666, which matches nothing, and other digits
		// are remapped. For example, '8' becomes '9', which no handler uses, so only the down
		// arrow scrolls down.
		if( IM.game.nokiaKeys )
		{
			// ascii codes
			switch( i )
			{
				case 49: case 52: case 55:
					i = -666;
				break;
			
				case 51:
					i = '7';
				break;

				case 54:
					i = '0';
				break;

				case 50:
					i = '1';
				break;

				case 56:
					i = '9';
				break;

				case 57:
					i = '3';
				break;

				default: break;
			}
		}
		
		// direction keys to digits
		switch( i )
		{
			// The arrow codes -4, -3, -2 and -1 become '6', '4', '8' and '2', so the later checks
			// handle both arrows and digits.
			case -4:
				i = '6';
			break;

			case -3:
				i = '4';
			break;

			case -2:
				i = '8';
			break;

			case -1:
				i = '2';
			break;
		}
		
		// Releasing any key stops the walk that updateCursor drives from lastKey. Releasing left
		// or right also returns the player to the first animation set.
		lastKey = 0;

		if( i == '4' )		
		{
			player.setFrame( animationSets[0] );
		}
		else if( i == '6' )
		{
			player.setFrame( animationSets[0] );
		}
	}


	public void keyPressed( int i )
	{
		switch( IM.mode )
		{
			case 0:
				IM.game.keyPressed( i );
			break;

			case 1:
				processKeyPress( i );
			break;

			case 2:
				IM.dialog.onKey( i );
			break;

			default: break;
		}
	}


	private void processKeyPress( int i )
	{
		// Keys are ignored until startGame has set ready.
		if( !ready )
			return;

		// right soft key
		if( i == -7 )
		{
			// The right soft key switches the app to state 7 from any screen.
			IM.app.setState( (byte) 7 );
			return;
		}

		if( IM.game.nokiaKeys )
		{
			// ascii codes
			switch( i )
			{
				// This uses the same remapping as processKeyRelease, so a press and its release
				// always resolve to the same value.
				case 49: case 52: case 55:
					i = -666;
				break;
			
				case 51:
					i = '7';
				break;

				case 54:
					i = '0';
				break;

				case 50:
					i = '1';
				break;

				case 56:
					i = '9';
				break;

				case 57:
					i = '3';
				break;

				default: break;
			}
		}

		// direction keys to digits
		switch( i )
		{
			case -4:
				i = '6';
			break;

			case -3:
				i = '4';
			break;

			case -2:
				i = '8';
			break;

			case -1:
				i = '2';
			break;
		}
		
		// updateCursor reads lastKey on every paint, so keeping the last press here lets a held
		// left or right key keep walking.
		lastKey = i;
		
		if( screenState == 2 )
		{
			if( i == '2' )
			{
				// Up and down move the selection, clamped to rows 0 to 6.
				selectedRow--;

				if( selectedRow < 0 )
				{
					selectedRow = 0;
				}
			}
			else if( i == '8' )
			{
				selectedRow++;

				if( selectedRow > 6 )
				{
					selectedRow = 6;
				}
			}

			try
			{
				// pieceImage is cleared first, so rows 4 to 6 draw no pieces.
				pieceImage = null;

				switch( selectedRow )
				{
					case 0: case 2:
						puzzleYellowImage = IM.loadImage( puzzleYellowImage, "/puz_y_r.png" );

						pieceImage = puzzleYellowImage;
					break;

					case 1: case 3:
						puzzleBlueImage = IM.loadImage( puzzleBlueImage, "/puz_b_g.png" );

						pieceImage = puzzleBlueImage;
					break;

					// save the game
					case 5:
						if( i == '5' || i == -6 )
						{
							String storeName = "IM";
							
							try
							{
								// The index store "IMM" holds record pairs: a player name at an
								// odd id, followed by its 8-byte save time. Slot k uses ids 2k - 1
								// and 2k, and the save store is named "IM" + k.
								RecordStore rs = RecordStore.openRecordStore( "IMM", true );

								int recCount = rs.getNumRecords();
								int found = 0;

								for( int j = 1; j < recCount; j+=2 )
								{
									String tmp = new String( rs.getRecord( j ) );

									if( IM.playerName.equals( tmp ) )
									{
										// Finding the name at id j selects slot j / 2 + 1. For
										// example, id 5 is slot 3. The pair, including its old
										// time, is left unchanged.
										found = j;
										break;
									}
								}

								if( found == 0 )
								{
									// With eight records, all four slots are taken, so the slot
									// with the oldest save time is given to this name. For
									// example, if slot 3's time is the smallest, ids 5 and 6 are
									// rewritten and the store is "IM3".
									if( recCount >= 8 )
									{
										long[] times = new long[4];

										for( int j = 0; j < 4; j++ )
										{
											times[j] = readLong( rs.getRecord( 2 + j * 2 ), 0 );
										}

										int index = 0;

										for( int j = 0; j < 4; j++ )
										{
											if( times[index] > times[j] )
											{
												index = j;
											}
										}

										int recNum = index * 2 + 1;

										byte[] userRec = IM.playerName.getBytes();

										rs.setRecord( recNum, userRec, 0, userRec.length );

										userRec = new byte[8];
										writeLong( userRec, 0, System.currentTimeMillis() );

										rs.setRecord( recNum + 1, userRec, 0, userRec.length );

										storeName+=(recNum / 2 + 1);
									}
									else
									{
										// Otherwise a new pair is appended, and the slot number
										// comes from the record count before the append. For
										// example, 2 records give slot 2.
										byte[] userRec = IM.playerName.getBytes();

										rs.addRecord( userRec, 0, userRec.length );

										userRec = new byte[8];
										writeLong( userRec, 0, System.currentTimeMillis() );

										rs.addRecord( userRec, 0, userRec.length );

										storeName+=(recCount / 2 + 1);
									}
								}
								else
								{
									storeName+=(found / 2 + 1);
								}

								rs.closeRecordStore();
							}
							catch( Exception e )
							{
								// If the index update fails, break leaves case 5 without writing a
								// save.
								break;
							}

							try
							{
								try
								{
									// The old store is deleted first, so the new store holds a
									// single record.
									RecordStore.deleteRecordStore( storeName );
								}
								catch( Exception e1 ) { }

								// The 262-byte header holds the name padded to 8 bytes, the save
								// time at 8, startTime at 16, options at 24, keyBytes at 25 to
								// 152, keyCount at 153, cellStates at 154 to 255, stock at 256 to
								// 259, then bulbs and bonusCount.
								byte[] rec = new byte[262];
                            
								byte[] username = IM.playerName.getBytes();
                        
								int offset = username.length;
                    
								System.arraycopy( username, 0, rec, 0, offset );
                        
								for( int j = offset; j < 8; j++ )
								{
									rec[j] = (byte) ' ';
								}

								// statistics
								byte[] tmp = new byte[8];

								writeLong( tmp, 0, System.currentTimeMillis() );

								offset = 8;
								System.arraycopy( tmp, 0, rec, offset, tmp.length );

								writeLong( tmp, 0, startTime );

								offset+=tmp.length;
								System.arraycopy( tmp, 0, rec, offset, tmp.length );

								rec[24] = IM.options;

								// puzzle piece distribution
								offset = 25;
								System.arraycopy( keyBytes, 0, rec, offset, 128 );

								rec[153] = (byte) keyCount;

								// cell states
								offset = 154;
							
								for( int j = 0; j < 6; j++ )
								{
									System.arraycopy( cellStates[j], 0, rec, offset + j * 17, 17 );
								}

								// pickups
								offset+=102;

								tmp = new byte[4];

								writeInt( tmp, 0, LevelCanvas.stock );

								System.arraycopy( tmp, 0, rec, offset, tmp.length );

								offset+=tmp.length;

								rec[offset++] = LevelCanvas.bulbs;
								rec[offset++] = LevelCanvas.bonusCount;
                        
								// After the header come 30 blocks, each holding the map number,
								// three lengths, then the searchLeft, slotStops and actorHits bytes.
								// Maps never loaded write zero lengths.
								byte[] mapBytes = new byte[1024];
                        
								int mapByteIndex = 0;
                    
								// map positions for drawing
								for( int j = 0; j < 30; j++ )
								{
									byte len1 = 0, len2 = 0, len3 = 0;

									if( searchLeft[j] != null )
									{
										len1 = (byte) searchLeft[j].length;
									}
                            
									if( slotStops[j] != null )
									{
										len2 = (byte) slotStops[j].length;
									}                            

									if( actorHits[j] != null )
									{
										len3 = (byte) actorHits[j].length;
									}
                            
									mapBytes[mapByteIndex++] = (byte) j;      // map number
									mapBytes[mapByteIndex++] = len1;
									mapBytes[mapByteIndex++] = len2;
									mapBytes[mapByteIndex++] = len3;

									for( int k = 0; k < len1; k++ )
									{
										mapBytes[mapByteIndex++] = searchLeft[j][k];
									}
                            
									for( int k = 0; k < len2; k++ )
									{
										mapBytes[mapByteIndex++] = slotStops[j][k];
									}

									for( int k = 0; k < len3; k++ )
									{
										mapBytes[mapByteIndex++] = actorHits[j][k];
									}
								}

								// The record is the header plus only the used map bytes. For
								// example, with no map loaded it is 262 + 30 * 4 = 382 bytes.
								byte[] saveData = new byte[rec.length + mapByteIndex];

								System.arraycopy( rec, 0, saveData, 0, rec.length );
								System.arraycopy( mapBytes, 0, saveData, rec.length, mapByteIndex );

								RecordStore rs = RecordStore.openRecordStore( storeName, true );

								try
								{
									rs.addRecord( saveData, 0, saveData.length );
								}
								finally
								{
									rs.closeRecordStore();
								}

								// pauseUntil is set only after the record was added, so the
								// two-second notice shows only for a save that succeeded.
								pauseUntil = System.currentTimeMillis() + 2000;
							}
							catch( Exception e ) { }
						}
					break;

					// back to the room
					case 6:
						// '5' or key -6 returns to the room.
						if( i == '5' || i == -6 )
						{
							screenState = 1;
						}
                    
						break;
				}
			}
			catch( Exception e )
			{
			}
		}
		else
		{
			switch( i )
			{
				case '4':
					// Left and right set the facing and the walk set, and the walk itself happens
					// in updateCursor while lastKey holds.
					player.setFlipped( true );
					player.setFrame( animationSets[1] );
				break;

				case '5':
					// '5' opens the pause board on its last row.
					screenState = 2;
					selectedRow = 6;				
				break;

				case '6':
					player.setFlipped( false );
					player.setFrame( animationSets[1] );
				break;

				case '2':
					// A vertical scroll starts only when none is running, so repeated presses
					// cannot change direction mid-scroll.
					if( scrollDirection != 0 )
					{
						return;
					}
				
					scrollDirection = 1;
				break;

				case '8':
					if( scrollDirection != 0 )
					{
						return;
					}

					scrollDirection = -1;
				break;

				default: break;
			}
		}
	}


	/**
	 * Copies one 6x6 cell from cellImage into the minimap at (9 + x * 6, 6 + y * 6), using frame
	 * rowCodes - 1, and records it in cellStates so renderBoard redraws it later. For example,
	 * cell (2, 5) with code 7 clips to (39, 18) and draws the image at x 3. It relies on
	 * bufferGraphics from renderBoard.
	 */
	private void drawCell( int yTile, int xTile )
	{
		bufferGraphics.setClip( 9 + xTile * 6, 6 + yTile * 6, 6, 6 );
		bufferGraphics.drawImage( cellImage, 9 + xTile * 6 - (rowCodes[yTile][xTile] - 1) * 6, 6 + yTile * 6 + 0, Graphics.TOP | Graphics.LEFT );

		cellStates[yTile][xTile] = rowCodes[yTile][xTile];
	}


	private void updateCursor()
	{
		switch( screenState )
		{
			case 1:
				// if we have something to scroll
				if( scrollDirection != 0 && player.x > centerX - 22 && player.x < centerX - 8 )
				{
					// Scrolling happens only while player.x lies strictly between centerX - 22 and
					// centerX - 8 (66 and 80 here), at 12 px per frame.
					int oldScrollY = scrollPos[1];

					// The view moves 12 pixels: up when scrollDirection is positive, down when it
					// is negative.
					Sprite.clampPosition( 0, scrollDirection > 0 ? 12 : -12, visibleCells, scrollPos );

					// An unchanged position means the view hit its limit, so scrolling stops. Off
					// a 96-pixel stop, the position is also shifted by 4.
					if( oldScrollY == scrollPos[1] )
					{
						scrollDirection = 0;

						if( scrollPos[1] % 96 != 0 )
						{
							scrollPos[1]-=4;
						}
					}
					else if( scrollPos[1] % 96 == 0 )
					{
						// get current row, if elevator
						int yCoordInTilesNew = -scrollPos[1] / 32;
                    
						// At each 96-pixel stop, scrolling stops where the row allows stepping off
						// the shaft, unless up or down is still the last key. For example,
						// scrollPos[1] = -288 checks tile row 9.
						if( visibleCells[yCoordInTilesNew][1] == 2 || visibleCells[yCoordInTilesNew][3] == 12 )
						{
							if( lastKey != '2' && lastKey != '8' )
								scrollDirection = 0;
						}
					}

					// The minimap cell under the player is redrawn while passing through rows.
					drawCell( -scrollPos[1] / 32 / 3 / 2, columnIndex * 2 + 1 );
				}
				else
				{
					scrollDirection = 0;
				}

				switch( lastKey )
				{
					case '4': case '6':
						moveAlongRow();
						break;

					default: break;
				}
			
			break;

			default: break;
		}
	}


    private void moveAlongRow()
    {
        // The animation advances on every call, even when the player does not move.
        player.next();

        if( scrollPos[1] % 96 == 0 )
        {
            // The player steps 6 pixels, and only while the view rests on a 96-pixel stop.
            byte step = 6;

            if( player.isFlipped() )
                step*=-1;

            int newXPos = player.x + step;
            int yCoordInTilesNew = -scrollPos[1] / 32;

			// Stepping left of the shaft needs 2 at column 1, and stepping right needs 12 at
			// column 3. Inside the band any step is allowed, and a step that fits none of these
			// leaves player.x unchanged.
			if( newXPos < centerX - 8 && visibleCells[yCoordInTilesNew][1] == 2 )
			{
				player.move( step, 0 );
			}
            else if( newXPos > centerX - 22 && visibleCells[yCoordInTilesNew][3] == 12 )
            {
				player.move( step, 0 );            
            }
            else if( newXPos > centerX - 22 && newXPos < centerX - 8 )
            {
				player.move( step, 0 );
            }

			// With centerX 88, the marker shows when player.x is at most 44 or at least 102.
			showMarker = player.x <= centerX - 44 || player.x >= centerX + 14;

            // Going past x 12 on the left or past x 132 on the right leaves through that side's
            // door. For example, scrollPos[1] = -576 is row 3, and leaving to the right from
            // column 1 uses doorIds[3][2] = 28, which calls startLevel(27, 1).
            if( player.x + 12 < 24 )
            {
				currentRow = -scrollPos[1] / 32 / 3 / 2;
				lastKey = 0;
			
				IM.app.startLevel( doorIds[currentRow][columnIndex] - 1, 0 );
            }
            else if( player.x > 132 )
            {
				currentRow = -scrollPos[1] / 32 / 3 / 2;
				lastKey = 0;
				
				IM.app.startLevel( doorIds[currentRow][columnIndex + 1] - 1, 1 );
            }
        }
    }   

	
    /**
     * Writes the value big-endian, most significant byte first; for example, 0x0102 gives 0, 0, 0,
     * 0, 0, 0, 1, 2. It returns without writing when offset + 7 is past the array length.
     */
    protected static void writeLong( byte[] data, int offset, long longValue )
    {
		if( offset + 7 > data.length )
			return;

		data[offset] = (byte) ((longValue >> 56) & 0xff);
		data[offset + 1] = (byte) ((longValue >> 48) & 0xff);
		data[offset + 2] = (byte) ((longValue >> 40) & 0xff);
		data[offset + 3] = (byte) ((longValue >> 32) & 0xff);
		data[offset + 4] = (byte) ((longValue >> 24) & 0xff);
		data[offset + 5] = (byte) ((longValue >> 16) & 0xff);
		data[offset + 6] = (byte) ((longValue >> 8) & 0xff);
		data[offset + 7] = (byte) (longValue & 0xff);
    }

	
    protected static long readLong( byte[] data, int offset ) 
    {
		if( offset + 7 > data.length )
			return 0l;

		// Masking each shifted byte removes sign extension, so a byte of -1 in the last place adds
		// 255, not -1. The low four terms shift as int and are widened by their long masks.
		return ((long) data[offset] << 56 & 0xff00000000000000L) | ((long) data[offset + 1] << 48 & 0xff000000000000L) |
                ((long) data[offset + 2] << 40 & 0xff0000000000L) | ((long) data[offset + 3] << 32 & 0xff00000000L) |
                (data[offset + 4] << 24 & 0xff000000L) | (data[offset + 5] << 16 & 0xff0000) |
                (data[offset + 6] << 8 & 0xff00) | (data[offset + 7] & 0xff);
    }


    protected static void writeInt( byte[] data, int offset, int itemsNum )
    {
		if( offset + 3 > data.length )
			return;
    
		// Writes big-endian. For example, 256 gives 0, 0, 1, 0.
		data[offset] = (byte) ((itemsNum >> 24) & 0xff);
		data[offset + 1] = (byte) ((itemsNum >> 16) & 0xff);
		data[offset + 2] = (byte) ((itemsNum >> 8) & 0xff);
		data[offset + 3] = (byte) (itemsNum & 0xff);
    }

	
    protected static int readInt( byte[] data, int offset )
    {
		if( offset + 3 > data.length )
			return 0;

		// Reverses writeInt; for example, 0, 0, 1, 0 reads as 256.
		return (data[offset] << 24 & 0xff000000) | (data[offset + 1] << 16 & 0xff0000) |
			(data[offset + 2] << 8 & 0xff00) | (data[offset + 3] & 0xff);
    }


	/**
	 * Stores the message in both cases. With delay, paintGame shows text 23 once and then passes
	 * the message to IM.app.loadGame; without delay, it only returns to the room screen.
	 */
	protected void showMessage( boolean delay, String string )
	{
		message = string;
		
		if( delay )
		{
			screenState = 55;
		}
		else
		{
			screenState = 1;
		}
	}

	/**
	 * The width of the strip piece that slides in during the first intro phase.
	 */
	private static final int cellWidth = 40;

	private static final int panelGap = 10;

	private static final int scrollStep = 6;
	private static final int stripHeight = 35;

	/**
	 * The ms between intro frames. Together with scrollStep, it sets the strip speed.
	 */
	private static final long frameDelay = 80;
	
	private Image splashImage, backdropImage, stripImage;

	/**
	 * Static and volatile, so startGame runs once per process and every thread sees the flag
	 * change.
	 */
	private static volatile boolean started = false;

	/**
	 * The screen size is fixed here and not read from the canvas, so all layout numbers assume
	 * 176x208.
	 */
	private int scrWidth = 176;
	private int scrHeight = 208;

	private int centerX = scrWidth >> 1;
	private int centerY = scrHeight >> 1;

	private int rightBound;
	private int leftBound;
	private int stripY;
	private int stripOverflow;

	private static final Font font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );

	/**
	 * Animated by run(), and moved further by paintSplash in its reveal phase.
	 */
	private int scrollX = scrWidth;

	/**
	 * Starts in the first intro state. paintGame sends every state from 100 up to paintSplash.
	 */
	private byte screenState = 100;

	/**
	 * Counts the logos shown. Since it is static, it is never reset across runs.
	 */
	private static byte splashIndex = 0;

	/**
	 * Static and set only by startGame, so a new canvas after startGame takes the game route in
	 * enterLevel.
	 */
	private static boolean ready = false;
	private boolean paused = false;

	/**
	 * The start of the play clock. showNotify moves it forward past hidden time, and it is saved
	 * with each game.
	 */
	protected static long startTime;

    protected static Sprite player;
    protected static Image itemImage;
    private int bgOffset = 0;

	/**
	 * Static, so the loaded images outlive this canvas.
	 */
	private static Image tileSheet, progressImage, cursorImage, hudImage,
			topImage, stripTiles, puzzleBlueImage, puzzleYellowImage,
			markerImage, bufferImage, cellImage, pieceImage, mapImage;

	/**
	 * Set in renderBoard. drawCell draws through it.
	 */
	private Graphics bufferGraphics;

	/* frame rectangles */
    protected static final short[][] frameRects;
	
    /**
     * These arrays are indexed by map number 0 to 29 and created on that map's first loadMap. The
     * save writes them in that order.
     */
    protected static byte[][] slotStops = new byte[30][];
    protected static byte[][] searchLeft = new byte[30][];
    protected static byte[][] actorHits = new byte[30][];

	private static Class ownerClass = null;

    // gameplay progress keeping variables
    protected static byte[] keyBytes = null;
    // Counts the keyBytes entries used, up to all 128, which a byte would hold as -128.
    protected static int keyCount = 0;
    protected long hideTime = 0;
    protected static long elapsedTime = 0;
    /**
     * Index 1 is the vertical scroll, which is 0 at the top and grows more negative going down.
     * The whole array is passed to Sprite.drawTiles and Sprite.clampPosition.
     */
    protected static int[] scrollPos = { 0, 0, 24, 32, 28, 0, 120, 160 };

    /**
     * After renderBoard, its 39 rows refer to rows inside frameTables.
     */
    private byte[][] visibleCells = new byte[39][5];
    /**
     * Static, and shifted by enterLevel's columnDelta. It selects the shaft column in rowCodes (2c
     * + 1) and the doors in doorIds (c and c + 1).
     */
    protected static byte columnIndex = 0;

	// room entered through each door, by row and column; 7 marks the exit
	private final byte[][] doorIds =
    {
        { 0, 9, 18, 0, 0, 6, 0, 2, 17 },
        { 0, 30, 4, 24, 11, 27, 15, 0, 0 },
        { 25, 0, 0, 0, 20, 0, 8, 0, 32  },
        { 0, 12, 28, 14, 22, 7, 29, 3, 0 },
        { 0, 19, 0, 16, 31, 0, 0, 0, 13 },
        { 0, 0, 23, 1, 10, 26, 5, 21, 0 }
    };

    // minimap cell frames per row; odd columns also select the shaft layout from frameTables
    private final byte[][] rowCodes =
    {
        { 0, 7, 1, 10, 1, 3, 0, 8, 0, 7, 1, 6, 0, 5, 1, 9, 1 },
        { 0, 5, 1, 2, 1, 10, 1, 7, 1, 9, 1, 11, 1, 3, 0, 8, 0 },
        { 1, 6, 0, 8, 0, 8, 0, 7, 1, 6, 0, 7, 1, 8, 0, 5, 1 },
        { 0, 7, 1, 9, 1, 2, 1, 10, 1, 9, 1, 5, 1, 9, 1, 3, 0 },
        { 0, 7, 1, 3, 0, 7, 1, 6, 1, 3, 0, 8, 0, 8, 0, 5, 1 },
        { 0, 8, 0, 7, 1, 10, 1, 9, 1, 2, 1, 10, 1, 10, 1, 6, 0 }
    };
	
	/**
	 * Ten shaft layouts of six 5-tile rows each, chosen by rowCodes value minus 2.
	 */
	private final byte[][][] frameTables = {
										  { { 10, 11, 3, 12, 13 }, { 10, 11, 3, 14, 15 }, { 10, 11, 3, 16, 17 }, { 1, 2, 3, 4, 5 }, { 6, 7, 3, 4, 5 }, { 8, 9, 3, 4, 5 } },
                                          { { 10, 11, 3, 4, 5  }, { 10, 11, 3, 4, 5  }, { 10, 11, 3, 4, 5  }, { 1, 2, 3, 4, 5 }, { 6, 7, 3, 4, 5 }, { 8, 9, 3, 4, 5 } },
                                          new byte[0][],
                                          { { 10, 11, 3, 4, 5  }, { 10, 11, 3, 4, 5  }, { 10, 11, 3, 4, 5  }, { 10, 11, 3, 12, 13 }, { 10, 11, 3, 14, 15 }, { 10, 11, 3, 16, 17 } },
                                          { { 1, 2, 3, 4, 5 }, { 6, 7, 3, 4, 5 }, { 8, 9, 3, 4, 5 }, { 10, 11, 3, 4, 5 }, { 10, 11, 3, 4, 5 }, { 10, 11, 3, 4, 5 } },
                                          { { 10, 11, 3, 12, 13 }, { 10, 11, 3, 14, 15 }, { 10, 11, 3, 16, 17 }, { 10, 11, 3, 4, 5 }, { 10, 11, 3, 4, 5 }, { 10, 11, 3, 4, 5 } },
                                          { { 10, 11, 3, 4, 5  }, { 10, 11, 3, 4, 5  }, { 10, 11, 3, 4, 5  }, { 10, 11, 3, 4, 5  }, { 10, 11, 3, 4, 5  }, { 10, 11, 3, 4, 5  } },
                                          { { 10, 11, 3, 4, 5  }, { 10, 11, 3, 4, 5  }, { 10, 11, 3, 4, 5  }, { 1, 2, 3, 12, 13 }, { 6, 7, 3, 14, 15 }, { 8, 9, 3, 16, 17 } },
                                          { { 1, 2, 3, 12, 13 }, { 6, 7, 3, 14, 15 }, { 8, 9, 3, 16, 17 }, { 10, 11, 3, 4, 5 }, { 10, 11, 3, 4, 5 }, { 10, 11, 3, 4, 5 } },
                                          { { 1, 2, 3, 4, 5  }, { 6, 7, 3, 4, 5  }, { 8, 9, 3, 4, 5  }, { 10, 11, 3, 12, 13 }, { 10, 11, 3, 14, 15 }, { 10, 11, 3, 16, 17 } }
                                        };

	/**
	 * Once set to a time in the future, it makes the pause board show only the save notice.
	 */
	private long pauseUntil = 0;
    private int lastKey;
    /**
     * The pause board row, from 0 to 6: rows 0 to 3 show the piece boards, 5 saves and 6 returns
     * to the room.
     */
    private byte selectedRow = 6;
    private static boolean showMarker = false;
    /**
     * Set to 1 by up, -1 by down and 0 when no scroll is running.
     */
    private static byte scrollDirection = 0;
    /**
     * Six rows of 17 revealed minimap cell frames, written by drawCell and renderBoard and saved
     * as 102 bytes.
     */
    protected static byte[][] cellStates = new byte[6][17];
    /**
     * Set from the scroll just before a door is taken, and used by renderBoard to mark that door.
     */
    protected static int currentRow;
    private String message = "";

    /**
     * Set 0 is used on creation and on key release, and set 1 while a walk key is pressed.
     */
    protected static final byte[][][] animationSets =
    {
        {
            { 0 },
            { 25 }
        },
        {
            { 1, 2, 3, 4, 5, 6 },
            { 26, 27, 28, 29, 30, 31 }
        },
        {
            { 7, 8, 8, 9, 9, 10, 11, 11, 12, 13, 13, 14 },
            { 32, 33, 33, 34, 34, 35, 36, 36, 37, 38, 38, 39 }
        },
        {
            { 15 },
            { 40 }
        },
        {
            { 16, 16, 17, 18 },
            { 41, 41, 42, 43 }
        },
        {
            { 18 },
            { 43 }
        },
        {
            { 19, 19, 19, 18 },
            { 44, 44, 44, 43 }
        },
        {
            { 20, 21, 22, 23, 24 },
            { 45, 46, 47, 48, 49 }
        }
    };

	static
    {
        // Each row is {x, width, height}. Each x equals the previous x plus its width, so the
        // frames sit side by side in one strip.
        frameRects = new short[][] {
                                    {0, 16, 16},  {16, 36, 23}, {52, 27, 24},
									{79, 16, 24}, {95, 16, 24}, {111, 24, 24},
									{135, 31, 24}, {166, 26, 24}, {192, 19, 24},
									{211, 24, 24}
                                  };
	}

}
