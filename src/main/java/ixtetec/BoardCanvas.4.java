package ixtetec;

import com.iplay.jewelquestsolitaire.Assets;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

// ------------------------------------------------------------------------
public final class BoardCanvas extends GameCanvas implements Runnable
{
// ------------------------------------------------------------------------

    public int screenWidth;
    public int screenHeight;
    public char[][] messages;
    private Object currentIcon;
    private Object bottomLabel;
    public Player[] players;
    public Object assets;
    public boolean sound;
    public int level;
    private Vector menuItems;
    private StringBuffer messageBuffer;
    private int scrollStartX;
    private boolean focused;
    private int[] lastMove;
    private int indicatorX;
    private int maxIconWidth;
    private int maxIconHeight;
    private int layoutY;
    private boolean redrawEnabled;
    private char[] hintText;
    private int dealCount;
    private int matchedCells;
    private byte[] cellFlags;
    private byte[] cellFlags2;
    private int cursorIndex;
    private int matchCount;
    private byte[] cellTypes;
    private int cellStepX;
    private int cellStepY;
    private int boardX;
    private int boardY;
    private int minCol;
    private int minRow;
    private int maxCol;
    private int maxRow;
    private int cellHeight;
    private int cellCount;
    private boolean dirty2;
    private int animTimer;
    private int ammo;
    private int indexA;
    private int coinCount;
    private int elapsed;
    private int boardWidth;
    private int indexB;
    private int boardHeight;
    private int bottomY;
    private boolean[] cellLocked;
    private byte[] cellMarks;
    private int frameIndex;
    private Animation animator;
    private int boardOffset;
    private int buttonWidth2;
    private int state2;
    private int nextState;
    private int timer;
    private int[] delays;
    private int[] dropYs;
    private int[] dropIds;
    private int originX;
    private int originY;
    private boolean dirty3;
    private int cursorIndex2;
    private boolean dragging;
    private char[][] fontChars;
    private SpriteSheet smallFont;
    private int rendered;
    private boolean canUndo;
    private int baseScore;
    private int dialogState;
    public boolean paused;
    private SpriteSheet smallFont2;
    private SpriteSheet font2;
    private SpriteSheet boardSprite;
    public Object payload;
    public Object attachment;
    public Object context;
    public Object extra;
    public Object reference;
    public Object holder;
    public Object tag;

// ------------------------------------------------------------------------
    private void paintBoard( final Graphics g )
// ------------------------------------------------------------------------
    {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();

        // Frame metrics take 7 shorts per frame after the table offset; +2 is width and +3 is
        // height. Frame 211 (the matched tile) sets the cell size for the whole grid.
        final short cellW = SpriteSheet.frameData[ smallFont.getFrameTable()[ 2 ] + 211 * 7 + 0 + 2 ];
        final short cellH = SpriteSheet.frameData[ smallFont.getFrameTable()[ 2 ] + 211 * 7 + 0 + 3 ];
        // Eight cells share 1-pixel borders, e.g. cellW 15 gives (15+1)*8+1 = 129 pixels, centred
        // by gridX: (176-129+1)/2 = 24 on a 176-wide screen.
        final int slotW = ( cellW + 1 ) * 8 + 1;
        final int slotH = ( cellH + 1 ) * 8 + 1;
        final int gridX = ( screenWidth - slotW + 1 ) / 2;
        final int gridY = ( screenHeight - slotH + 1 ) / 2;

        int row;
        int col;
        int y;
        int x;
        int type;

        if ( dirty3 )
        {
            // Clip to the marker frame (183) at the centre of cell cursorIndex2, the same position
            // formula used for drawing the marker below, so only that area is repainted. The y set
            // here is overwritten by the grid loops.
            g.setClip( gridX + ( 1 + cellW ) * colOf( cursorIndex2 ) + ( cellW + 1 ) / 2, ( y=screenHeight - gridY - ( cellH + 1 ) - 18 ) - ( 1 + cellH ) * rowOf( cursorIndex2 ) + cellH / 2, SpriteSheet.frameData[ smallFont.getFrameTable()[ 2 ] + 183 * 7 + 0 + 2 ], SpriteSheet.frameData[ smallFont.getFrameTable()[ 2 ] + 183 * 7 + 0 + 3 ] );
        }

        drawBackground( g );

        {
            final StringBuffer sb;

            ( sb = new StringBuffer() ).append( stringAt( 170, fontChars, 3 ) );

            sb.append( ' ' );
            sb.append( cellCount );

            final char[] cs = sb.toString().toCharArray();

            final int w = smallFont2.measureText( cs, 0, cs.length );

            int color = 0xf3ce88;

            if ( dirty2 )
                color = 0xfefed0;

            boardSprite.drawFrame( g, 21, 21, originX, originY );

            final int bx = ( screenWidth - w ) / 2 - 5;
            // The cell-count label sits 18 pixels above the screen centre, matching the upward
            // shift of the grid.
            final int by = ( screenHeight - getOffsetY() ) / 2 - 18 - 1;
            final int bw = w + 10;
            final int bh = smallFont2.getLineHeight() + 2;

            g.setColor( color );
            g.fillRect( bx, by, bw, bh );

            g.setColor( 0x50322a );
            g.drawRect( bx - 1, by - 1, bw + 1, bh + 1 );

            smallFont2.drawText( g, cs, 0, cs.length, ( screenWidth - w ) / 2, ( screenHeight - getOffsetY() ) / 2 - 18, 20 );
        }

        // Row 0 is drawn at the bottom and rows go upward. All tiles are painted before any gem so
        // that gems are drawn over every outline.
        for ( row = 0, y = screenHeight - gridY - ( cellH + 1 ) - 18; row < 8; row++ )
        {
            for ( col = 0, x = gridX; col < 8; col++ )
            {
                // With dirty3 set, only the marker's cell and the three cells its frame can spill
                // into (right, below, below-right) are repainted. Cells outside the board (-1)
                // never get a tile.
                if ( ( !dirty3 || row * 8 + col == cursorIndex2 || row * 8 + col == cursorIndex2 + 1 || row * 8 + col == cursorIndex2 - 8 || row * 8 + col == cursorIndex2 - 8 + 1 ) && cellTypes[ row * 8 + col ] != -1 )
                {
                    switch ( cellFlags[ row * 8 + col ] )
                    {
                        case 2:
                            smallFont.drawFrame( g, 211, 211, x + 1, y + 1 );
                            break;

                        default:
                            smallFont.drawFrame( g, 213, 213, x + 1, y + 1 );
                            break;
                    }

                    g.setColor( 0 );
                    g.drawRect( x, y, cellW + 1, cellH + 1 );
                }

                // Stepping one pixel less than cellStepX makes neighbouring outlines share a
                // pixel.
                x += cellStepX - 1;
            }

            y -= cellStepY - 1;
        }

        for ( row = 0, y = screenHeight - gridY - ( cellH + 1 ) - 18; row < 8; row++ )
        {
            for ( col = 0, x = gridX; col < 8; col++ )
            {
                // Empty (-2), off-board (-1) and unset (cellFlags2 -1) cells draw no gem. Cells
                // flagged 1 or 2 are skipped here and handled by the else branch.
                if ( !dirty3 || row * 8 + col == cursorIndex2 || row * 8 + col == cursorIndex2 + 1 || row * 8 + col == cursorIndex2 - 8 || row * 8 + col == cursorIndex2 - 8 + 1 )
                if ( cellTypes[ row * 8 + col ] != -2 && cellTypes[ row * 8 + col ] != -1 && cellFlags2[ row * 8 + col ] != -1 && ( cellFlags2[ row * 8 + col ] != 1 && cellFlags2[ row * 8 + col ] != 2 ) )
                {
                    boolean paint1 = true;

                    // Flags 4 and 6 draw nothing. Flag 3 draws the animator frame centred with
                    // frame 214's size.
                    if ( cellFlags2[ row * 8 + col ] == 4 || cellFlags2[ row * 8 + col ] == 6 )
                        paint1 = false;

                    if ( cellFlags2[ row * 8 + col ] == 3 || !paint1 )
                    {
                        if ( cellFlags2[ row * 8 + col ] == 3 )
                        {
                            final short fw1 = SpriteSheet.frameData[ smallFont.getFrameTable()[ 2 ] + 214 * 7 + 0 + 2 ];
                            final short fh1 = SpriteSheet.frameData[ smallFont.getFrameTable()[ 2 ] + 214 * 7 + 0 + 3 ];

                            animator.sheet.drawFrame( g, animator.digitChars, -1, x + 1 + ( cellW - fw1 ) / 2, y + 1 + ( cellH - fh1 ) / 2 );
                        }
                    }
                    else
                    {
                        switch ( cellTypes[row * 8 + col] )
                        {

                            default:
                                {
                                    // Gem frames start at 184, indexed by gem type.
                                    type = 184 + cellTypes[ row * 8 + col ];
                                    final short fw1 = SpriteSheet.frameData[ smallFont.getFrameTable()[ 2 ] + type * 7 + 0 + 2 ];
                                    final short fh1 = SpriteSheet.frameData[ smallFont.getFrameTable()[ 2 ] + type * 7 + 0 + 3 ];
                                    smallFont.drawFrame( g, type, type, x + 1 + ( cellW - fw1 ) / 2, y + 1 + ( cellH - fh1 ) / 2 );
                                }
                        }
                    }
                }
                else
                    if ( cellTypes[row * 8 + col] != -2 && cellTypes[row * 8 + col] != -1 && cellFlags2[row * 8 + col] != -1 && indexA != -1 && indexB != -1 )
                    {
                        drawCell( g, indexA, coinCount, elapsed - 18 );
                        drawCell( g, indexB, boardHeight, bottomY - 18 );
                    }

                x += cellStepX - 1;
            }

            y -= cellStepY - 1;
        }

        if ( dropIds != null )
            for ( int i = 0; i < dropIds.length; i++ )
            {
                type = 184 + dropIds[ i ];

                final short fw1 = SpriteSheet.frameData[ smallFont.getFrameTable()[ 2 ] + type * 7 + 0 + 2 ];
                final short fh1 = SpriteSheet.frameData[ smallFont.getFrameTable()[ 2 ] + type * 7 + 0 + 3 ];
                smallFont.drawFrame( g, type, type, Assets.scale( delays[i] ) + 1 + ( cellW - fw1 ) / 2, Assets.scale( dropYs[i] ) + 1 + ( cellH - fh1 ) / 2 - 18 );
            }

        // The cursor and selection outline are shown only when canUndo is set, nextState is -2 and
        // dialogState is 0.
        if ( canUndo && nextState == -2 && dialogState == 0 )
        {
            final int startY = screenHeight - gridY - ( cellH + 1 ) - 18;
            final int startX = gridX;

            if ( indexA != -1 && ( state2 == 0 || state2 == 1 ) )
            {
                g.setColor( 0x00ff00 );
                g.drawRect( startX + ( 1 + cellW ) * colOf( indexA ), startY - ( 1 + cellH ) * rowOf( indexA ), cellW + 1, cellH + 1 );
            }

            x = startX + ( 1 + cellW ) * colOf( ammo ) + ( cellW + 1 ) / 2;
            y = startY - ( 1 + cellH ) * rowOf( ammo ) + cellH / 2;

            if ( dirty3 )
                g.setClip( x, y, SpriteSheet.frameData[ smallFont.getFrameTable()[ 2 ] + 183 * 7 + 0 + 2 ], SpriteSheet.frameData[ smallFont.getFrameTable()[ 2 ] + 183 * 7 + 0 + 3 ] );

            smallFont.drawFrame( g, 183, 183, x, y );
        }

        switch ( nextState )
        {
            case 1:
                drawMessage( g, 184 );
                break;

            case 3:
                drawMessage( g, 185 );
                break;
        }

        drawTitles( g, (char[] ) currentIcon, (char[] ) bottomLabel );

        // Restores the caller's clip, which the dirty3 branches narrowed.
        g.setClip( clipX, clipY, clipWidth, clipHeight );

    }

// ------------------------------------------------------------------------
    private void drawMessage( final Graphics g, final int msg )
// ------------------------------------------------------------------------
    {
        final StringBuffer sb;

        ( sb = new StringBuffer() ).delete( 0, sb.length() );

        sb.append( stringAt( msg, fontChars, 3 ) );

        final char[] cs = sb.toString().toCharArray();

        char[][] lines = null;

        // Wraps the message to the screen width and centres it vertically, 18 pixels up like the
        // grid.
        lines = layoutText( font2, cs, screenWidth, null );

        drawTextBlock( g, font2, lines, 0, screenHeight / 2 - font2.getLineHeight() / 2 - 18, screenWidth, 0, Integer.MAX_VALUE, true );

        if ( nextState == 1 || nextState == 5 )
        {
            updateHint();

            animator.sheet.drawFrame( g, animator.digitChars, -1, boardOffset, buttonWidth2 );
        }
    }

// ------------------------------------------------------------------------
    private void drawCell( final Graphics g, final int type, int x, int y )
// ------------------------------------------------------------------------
    {
        final short cellW = SpriteSheet.frameData[ smallFont.getFrameTable()[ 2 ] + 211 * 7 + 0 + 2 ];
        final short cellH = SpriteSheet.frameData[ smallFont.getFrameTable()[ 2 ] + 211 * 7 + 0 + 3 ];

        // Looks up the gem at cell index type and draws it centred in a cell-sized box at the
        // given pixel position.
        final int frame = 184 + cellTypes[ rowOf( type ) * 8 + colOf( type ) ];

        final short fw1 = SpriteSheet.frameData[ smallFont.getFrameTable()[ 2 ] + frame * 7 + 0 + 2 ];
        final short fh1 = SpriteSheet.frameData[ smallFont.getFrameTable()[ 2 ] + frame * 7 + 0 + 3 ];
        smallFont.drawFrame( g, frame, frame, x + 1 + ( cellW - fw1 ) / 2, y + 1 + ( cellH - fh1 ) / 2 );
    }

// ------------------------------------------------------------------------
    private void loadBitmask( final int bitmask1, final int bitmask2 )
// ------------------------------------------------------------------------
    {
        // a set bit marks an empty board cell (-2), a clear bit a cell outside the board (-1)
        for (int counter = 0; counter < 32; ++counter)
        {
            // Bit n of bitmask1 maps to cell n (rows 0-3) and bit n of bitmask2 to cell 32+n (rows
            // 4-7). Board cells start with cellFlags2 -1 and off-board cells with -2.
            final boolean set1 = (bitmask1 & 1 << counter) != 0;

            cellTypes[counter] = set1 ? (byte) -2 : -1;
            cellFlags2[counter] = (byte) (set1 ? -1 : -2);

            final boolean set2 = (bitmask2 & 1 << counter) != 0;

            cellTypes[32 + counter] = set2 ? (byte) -2 : -1;
            cellFlags2[32 + counter] = (byte) (set2 ? -1 : -2);
        }
    }

// ------------------------------------------------------------------------
    private void makeMove( final int value )
// ------------------------------------------------------------------------
    {
        int col2 = this.cellHeight;
        // Taken before matchCount changes, so the branch below sees the state from before this
        // move.
        final boolean was = isCleared();

        ++matchCount;

        // While matchCount is at or below cursorIndex, a move places the value in the cursor cell.
        // After that, it marks the first unmatched cell of that type instead.
        if ( matchCount > cursorIndex )
        {
            int i;

            for ( i = 0; i < cellTypes.length; i++ )
                if ( cellTypes[ i ] == value && cellFlags[ i ] != 2 )
                {
                    cellFlags[ col2 = i ] = 2;

                    break;
                }

            // no unmatched cell of this type was found
            if ( i >= cellTypes.length )
            {
                // If no such cell exists, the move adds 1 to cellCount, or 100 to baseScore if the
                // board was already cleared.
                if ( !was )
                    ++cellCount;
                else
                    baseScore += 100;
            }
        }
        else
        {
            cellTypes[ col2 = this.cellHeight ] = (byte) value;
            cellFlags2[ col2 ] = 0;

            updateMatches( cursorCol(), cursorRow() );
        }

        // Each move writes one record at frameIndex for undoMove to read. cellLocked false means a
        // placed gem, true means a marked cell, and mark -2 means a +100 bonus.
        if ( matchCount <= cursorIndex )
        {
            cellLocked[ frameIndex ] = false;
            cellMarks[ frameIndex ] = (byte) col2;

            findEmptyFromCursor();
        }
        else
            if ( matchCount > cursorIndex && !was )
            {
                cellLocked[ frameIndex ] = true;
                cellMarks[ frameIndex ] = (byte) col2;

                this.cellHeight = col2;
            }
            else
                if ( matchCount > cursorIndex && was )
                {
                    cellLocked[ frameIndex ] = true;
                    cellMarks[ frameIndex ] = -2;

                    this.cellHeight = cellTypes.length / 2;
                }

        wrapIndex( frameIndex + 1 );
    }

// ------------------------------------------------------------------------
    private void undoMove()
// ------------------------------------------------------------------------
    {
        // Steps back to the last record before reading it, the reverse of makeMove's
        // write-then-advance order.
        --matchCount;
        wrapIndex( frameIndex - 1 );

        int j;

        if ( !cellLocked[ frameIndex ] && cellMarks[ frameIndex ] >= 0 )
        {
            cellTypes[ cellMarks[ frameIndex ] ] = -2;
            cellFlags2[ cellMarks[ frameIndex ] ] = -1;

            final int col2 = colOf( cellMarks[ frameIndex ] );
            final int row2 = rowOf( cellMarks[ frameIndex ] );

            // Placement marks only triples that end at the placed cell, scanning leftward and
            // downward. Clearing those rows and columns removes every flag it could have set, and
            // the full rescan below restores matches that do not involve the removed gem.
            for ( j = col2; j >= 0; -- j )
                cellFlags[ row2 * 8 + j ] = 0;

            for ( j = row2; j >= 0; -- j )
                cellFlags[ j * 8 + col2 ] = 0;

            for ( j = 7; j >= 0; -- j )
                markColumnMatches( j, 7 );

            for ( j = 7; j >= 0; -- j )
                markRowMatches( 7, j );
        }
        else
            if ( cellLocked[ frameIndex ] && cellMarks[ frameIndex ] >= 0 )
            {
                cellFlags[cellMarks[ frameIndex ]] = 0;

                // The first record has no earlier cell, so the cursor returns to the cell of this
                // record.
                if ( frameIndex - 1 < 0 )
                    this.cellHeight = cellMarks[ frameIndex ];
                else
                    this.cellHeight = cellMarks[ frameIndex - 1 ];
                }
            else
                if ( cellLocked[ frameIndex ] && cellMarks[ frameIndex ] == -2 )
                    baseScore -= 100;

        // Zeroes the record so a later makeMove starts from a clean slot.
        cellLocked[ frameIndex ] = false;
        cellMarks[ frameIndex ] = 0;

        findFirstEmpty();
    }

// ------------------------------------------------------------------------
    private void addPenalty( final int value )
// ------------------------------------------------------------------------
    {
        cellCount += value;
    }

// ------------------------------------------------------------------------
    private void findEmptyFromCursor()
// ------------------------------------------------------------------------
    {
        // Searches from the cursor, including the cursor cell itself. If no empty cell follows,
        // the cursor stays where it is.
        for ( int i = this.cellHeight; i < cellTypes.length; i++ )
            if ( cellTypes[ i ] == -2 )
            {
                this.cellHeight = i;
                return;
            }
    }

// ------------------------------------------------------------------------
    private void findFirstEmpty()
// ------------------------------------------------------------------------
    {
        for ( int i = 0; i < cellTypes.length; i++ )
            if ( cellTypes[i] == -2 && cellTypes[ i ] != -1 )
            {
                this.cellHeight = i;
                break;
            }
    }

// ------------------------------------------------------------------------
    private void onStateChange( final int newState, final int oldState )
// ------------------------------------------------------------------------
    {
        switch ( newState )
        {
            case 0:

                if ( oldState == 1 )
                    playSound( 7, 0 );

                indexA = -1;
                indexB = -1;
                break;

            // Starts a selection at the cursor cell and stores its pixel position from rowY and
            // columnX.
            case 1:
            {
                playSound( 7, 0 );

                indexA = ammo;

                int yy = rowY( indexA );
                final int r = columnX( indexA );

                coinCount = yy;
                elapsed = r;

                dragging = false;

                break;
            }

            case 3:
                playSound( 7, 0 );

                animTimer = 300;

                // boardWidth picks the swap axis. dealCount is the pixel distance between the two
                // cells on that axis.
                if ( boardWidth == 1 )
                {
                    dealCount = Math.abs( boardHeight - coinCount );
                }
                else
                {
                    if ( boardWidth == 2 )
                        dealCount = Math.abs( bottomY - elapsed );
                }

                break;

            case 4:
                playSound( 8, 1 );

                break;

            case 7:
                animator.play(1, 0, 0, true);
                timer = 4000;
                break;
        }

        // Set last, so the handlers above still see the previous state2.
        state2 = newState;
    }

// ------------------------------------------------------------------------
    private void drawSelection( final Graphics g, final int x, final int y )
// ------------------------------------------------------------------------
    {
        // Mini-board preview. Rows are drawn upward from y, with cells boardX by boardY and
        // 1-pixel gaps.
        final int startX = ( x + 1 ) - minCol * ( boardX + 1 );
        final int startY = ( y - 1 ) + minRow * ( boardY + 1 );

        g.setColor(0x802d05);
        g.fillRect(x, y - cellsPixelHeight() - 2, cellsPixelWidth() + 1, cellsPixelHeight() + 1);

        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();

        // Clips to the frame interior so cells outside minCol..maxCol and minRow..maxRow are cut
        // off.
        g.setClip( x, y - cellsPixelHeight() - 2, cellsPixelWidth() + 1, cellsPixelHeight() + 1 );

        for ( int row = 0; row < 8; row++ )
        {
            final int cellY = startY - ( row + 1 ) * ( boardY + 1 ) - 1;

            for ( int col = 0; col < 8; col++ )
                if ( cellTypes[ row * 8 + col ] != -1 )
                {
                    final int cellX = startX + col * ( boardX + 1 );

                    int frame;

                    final short fw = SpriteSheet.frameData[ smallFont.getFrameTable()[ 2 ] + 196 * 7 + 0 + 2 ];
                    final short fh = SpriteSheet.frameData[ smallFont.getFrameTable()[ 2 ] + 196 * 7 + 0 + 3 ];

                    frame = 194;

                    if ( cellFlags[ row * 8 + col ] == 2 )
                        frame = 196;

                    smallFont.drawFrame( g, frame, frame, cellX + boardX / 2 - fw / 2 + 1, cellY + boardY / 2 - fh / 2 + 1 );

                    g.setColor( 0 );
                    g.drawRect( cellX, cellY, boardX + 1, boardY + 1 );

                    if ( cellTypes[ row * 8 + col ] != -2 )
                    {
                        final int gem = 198 + cellTypes[ row * 8 + col ];
                        final short gw = SpriteSheet.frameData[ smallFont.getFrameTable()[ 2 ] + gem * 7 + 0 + 2 ];
                        final short gh = SpriteSheet.frameData[ smallFont.getFrameTable()[ 2 ] + gem * 7 + 0 + 3 ];

                        smallFont.drawFrame( g, gem, gem, cellX + boardX / 2 - gw / 2 + 1, cellY + boardY / 2 - gh / 2 + 1 );
                    }
                }
        }

        // drawRect covers width+1 by height+1 pixels, so the clip is widened by one to keep the
        // right and bottom edges.
        g.setClip( x, y - cellsPixelHeight() - 2, cellsPixelWidth() + 1 + 1, cellsPixelHeight() + 1 + 1 );
        g.setColor(0xe5ae05);
        g.drawRect( x, y - cellsPixelHeight() - 2, cellsPixelWidth() + 1, cellsPixelHeight() + 1);

        g.setClip( clipX, clipY, clipWidth, clipHeight );
    }

// ------------------------------------------------------------------------
    private void updateMatches(final int col, final int row)
// ------------------------------------------------------------------------
    {
        // Only triples ending at (col,row), scanning leftward and downward, are marked.
        // matchedCells is then recounted from scratch over all cells holding a gem.
        markRowMatches( col, row );
        markColumnMatches( col, row );

        int newMatches = 0;

        for ( int i = 0; i < cellTypes.length; i++ )
            if ( cellFlags[ i ] == 2 && cellTypes[ i ] != -1 && cellTypes[ i ] != -2 )
                newMatches++;

        matchedCells = newMatches;
    }

// ------------------------------------------------------------------------
    private void markRowMatches(final int column, final int row)
// ------------------------------------------------------------------------
    {
        // No triple fits when fewer than two cells lie to the left.
        if ( column < 2 )
            return;

        for ( int col = column; col >= 2; col-- )
            if (cellTypes[row * 8 + col] != -1
                && cellTypes[row * 8 + col - 1] != -1
                && cellTypes[row * 8 + col - 2] != -1
                && cellTypes[row * 8 + col] != -2
                && cellTypes[row * 8 + col - 1] != -2
                && cellTypes[row * 8 + col - 2] != -2)
                if ( cellTypes[row * 8 + col] == cellTypes[row * 8 + col - 1] && cellTypes[row * 8 + col - 1] == cellTypes[row * 8 + col - 2] )
                    for ( int k = 0; k < 3; k++ )
                        cellFlags[row * 8 + col - k] = 2;
    }

// ------------------------------------------------------------------------
    private void markColumnMatches(final int column, final int row)
// ------------------------------------------------------------------------
    {
        if (row < 2)
            return;

        for ( int r = row; r >= 2; r-- )
            if (cellTypes[r * 8 + column] != -1
                && cellTypes[(r - 1) * 8 + column] != -1
                && cellTypes[(r - 2) * 8 + column] != -1
                && cellTypes[r * 8 + column] != -2
                && cellTypes[(r - 1) * 8 + column] != -2
                && cellTypes[(r - 2) * 8 + column] != -2)
                if (cellTypes[r * 8 + column] == cellTypes[(r - 1) * 8 + column] && cellTypes[(r - 1) * 8 + column] == cellTypes[(r - 2) * 8 + column])
                    for ( int k = 0; k < 3; k++ )
                        cellFlags[(r - k) * 8 + column] = 2;
    }

    private int cursorCol()
    {
        // Same as cellHeight % 8. cellHeight serves as the cursor's cell index.
        return this.cellHeight - 8 * (this.cellHeight / 8);
    }

    private int cursorRow()
    {
        return this.cellHeight / 8;
    }

    private int boardPixelWidth()
    {
        return cellsPixelWidth() + 2;
    }

    private int cellsPixelWidth()
    {
        int cols;
        cols = maxCol - minCol + 1;
        // Example: 8 columns with boardX 10 gives 8*10 + 7 gaps + 2 border pixels = 89.
        return cols * boardX + (cols - 1) * 1 + 2;
    }

    private int boardPixelHeight()
    {
        return cellsPixelHeight() + 2;
    }

    private int cellsPixelHeight()
    {
        int rows;
        rows = maxRow - minRow + 1;
        return rows * boardY + (rows - 1) * 1 + 2;
    }

    private static int colOf( final int val )
    {
        // Equal to val % 8. Java division truncates toward zero, so a negative val gives a
        // negative column.
        return val - 8 * (val / 8);
    }

    private static int rowOf( final int val )
    {
        return val / 8;
    }

}
