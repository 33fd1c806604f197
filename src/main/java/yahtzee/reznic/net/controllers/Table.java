/*
 * Lays out and paints a grid of text and die images on an Android Canvas. init computes every
 * cell's bounds from column widths and a total height, takes each cell's text from
 * StringsFromResource.HELP_TABLE_STRINGS, and adds die bitmaps from the shared BitmapManager to
 * columns 0 and 2 of every row below the header. draw then paints a rounded filled border, the
 * inner grid lines and each cell's images and text. init must run before draw, and getBorderRect
 * returns something only after the first draw.
 */
package yahtzee.reznic.net.controllers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;

import yahtzee.reznic.net.managers.BitmapManager;
import yahtzee.reznic.net.utils.Constants;
import yahtzee.reznic.net.utils.StringsFromResource;
import yahtzee.reznic.net.utils.Utils;

public class Table {
    /**
     * Grid size is fixed at construction; draw reads cells [0][columnsNumber - 1] and [rowsNumber
     * - 1][0], so both counts must be at least 1.
     */
    private int rowsNumber = 0;
    private int columnsNumber = 0;
    private BitmapManager bm = BitmapManager.getInstance();
    /**
     * Inset in pixels set by init; it sets image margins, the text wrap width and the raised text
     * baseline in image cells.
     */
    private int borderOffset;
    private int rowHeight;
    private int headerHeight;
    /**
     * Copy of the text paint used only for measuring and StaticLayout wrapping; single-line text
     * is drawn with tableTextPaint.
     */
    private TextPaint tp;
    /**
     * White fill painted under each die bitmap so every die sits on an opaque square.
     */
    private Paint combPaint = new Paint();
    private Paint tableTextPaint;
    private Paint tablePaint;
    private Paint tableBorderPaint;

    /**
     * Indexed [row][column]; null until init runs.
     */
    private Cell[][] tableCells;

    /**
     * Built lazily on the first draw from the cell bounds at that moment, so a later init does not
     * move it.
     */
    private RectF borderRect;

    public Table(int rn, int cn, Paint textPaint) {
        rowsNumber = rn;
        tableTextPaint = textPaint;
        columnsNumber = cn;
        tp = new TextPaint(textPaint);

        combPaint = new Paint();
        combPaint.setAntiAlias(true);
        combPaint.setColor(Color.WHITE);

        tablePaint = new Paint();
        tablePaint.setAntiAlias(true);
        tablePaint.setColor(0xE00E732E);
        tableBorderPaint = new Paint();
        tableBorderPaint.setColor(Color.BLACK);
        tableBorderPaint.setAntiAlias(true);
        tableBorderPaint.setStrokeWidth(1);
        tableBorderPaint.setStyle(Paint.Style.STROKE);
    }

    public void draw(Canvas canvas) {
        // Outer edges come from the first cell's left and top, the last column's right and the
        // last row's bottom.
        int startX = tableCells[0][0].cellBounds.left;
        int startY = tableCells[0][0].cellBounds.top;
        int stopX = tableCells[0][columnsNumber - 1].cellBounds.right;
        int stopY = tableCells[rowsNumber - 1][0].cellBounds.bottom;
        if (borderRect == null) {
            borderRect = new RectF(startX, startY, stopX, stopY);
        }
        // The same rounded rectangle, radius 10, is filled and then outlined.
        canvas.drawRoundRect(borderRect, 10, 10, tablePaint);
        canvas.drawRoundRect(borderRect, 10, 10, tableBorderPaint);

        int y;
        int x;
        // Loops start at 1 because the rounded outline already draws the outer edges; each line
        // sits on the top or left edge of a row or column.
        for (int i = 1; i < rowsNumber; i++) {
            y = tableCells[i][0].cellBounds.top;
            canvas.drawLine(startX, y, stopX, y, tableBorderPaint);
        }
        for (int i = 1; i < columnsNumber; i++) {
            x = tableCells[0][i].cellBounds.left;
            canvas.drawLine(x, startY, x, stopY, tableBorderPaint);
        }

        // Cells are painted after the grid so images and text cover the lines; the row index is
        // passed because Cell.draw treats row 1 and the last row differently.
        for (int i = 0; i < rowsNumber; i++) {
            for (int j = 0; j < columnsNumber; j++) {
                tableCells[i][j].draw(canvas, i);
            }
        }
    }

    public void init(int[] colsWidths, int tableH, int startX, int startY, int borderOffset) {
        this.borderOffset = borderOffset;
        tableCells = new Cell[rowsNumber][columnsNumber];
        // Integer division: tableH 900 with 9 rows gives rowHeight 100 and headerHeight 50, so the
        // grid spans 50 + 8 * 100 = 850 pixels, half a row less than tableH.
        rowHeight = tableH / rowsNumber;
        headerHeight = rowHeight / 2;
        Cell cell = null;
        for (int i = 0; i < rowsNumber; i++) {
            for (int j = 0; j < columnsNumber; j++) {
                cell = new Cell();
                cell.columnWidth = colsWidths[j];
                // A column's left edge is startX plus the widths before it; widths {100, 150, 200}
                // put column 2 at startX + 250.
                int left = startX;
                for (int k = 0; k < j; k++) {
                    left += colsWidths[k];
                }
                Rect r = new Rect();
                cell.cellString = StringsFromResource.HELP_TABLE_STRINGS[i][j];
                if (i == 0) {
                    int top = startY;
                    r.set(left, top, left + colsWidths[j], top + headerHeight);
                } else {
                    // Row i sits below the half-height header and i - 1 full rows; in the example
                    // above row 1 starts at startY + 50.
                    int top = (startY + headerHeight) + rowHeight * (i - 1);
                    r.set(left, top, left + colsWidths[j], top + rowHeight);
                }
                cell.cellBounds.set(r);
                // The header row gets no images, and among the other rows only columns 0 and 2 do.
                if (i != 0) {
                    if (j == 0) {
                        initCombinationImages(cell, i);
                    } else if (j == 2) {
                        initExampleImages(cell, i);
                    }
                }
                tableCells[i][j] = cell;
            }
        }
    }

    private void initCombinationImages(Cell cell, int row) {
        // row + 4 both indexes bm.dicesNormal and is compared with COMBINATIONS values to choose
        // one of three layouts; each die is followed by a highlighted border with identical
        // bounds, so cellImages holds (die, border) pairs.
        int imageIndex = row + 4;
        Rect r = cell.cellBounds;
        // The square's side is half the cell height, placed borderOffset below the cell top and
        // centered horizontally; a 100-pixel cell centered at x 300 gives side 50 and left 275.
        int tempWidth = r.height() / 2;
        int left = (r.centerX() - tempWidth / 2);
        int top = r.top + borderOffset;
        if (imageIndex == Constants.COMBINATIONS.YAHTZEE.getValue()) {
            // Same width, but stretched down to borderOffset above the cell bottom, so this image
            // is not square.
            Rect tempR = new Rect(left, top, left + tempWidth, r.bottom - borderOffset);
            BitmapDrawable temp = new BitmapDrawable(bm.dicesNormal.get(imageIndex));
            temp.setBounds(tempR);
            cell.cellImages.add(temp);
            BitmapDrawable comb = new BitmapDrawable(bm.dices_highlighted_border);
            comb.setBounds(tempR);
            cell.cellImages.add(comb);
        } else if (imageIndex == Constants.COMBINATIONS.SIXES.getValue()) {
            BitmapDrawable first = new BitmapDrawable(bm.dicesNormal.get(0));
            int firstLeft = cell.cellBounds.left + borderOffset;
            Rect firstR = new Rect(firstLeft, top, firstLeft + tempWidth, top + tempWidth);
            first.setBounds(firstR);
            cell.cellImages.add(first);
            BitmapDrawable comb = new BitmapDrawable(bm.dices_highlighted_border);
            comb.setBounds(first.getBounds());
            cell.cellImages.add(comb);

            BitmapDrawable second = new BitmapDrawable(bm.dicesNormal.get(imageIndex));
            int secondRight = cell.cellBounds.right - borderOffset;
            Rect secondR = new Rect(secondRight - tempWidth, top, secondRight, top + tempWidth);
            second.setBounds(secondR);
            cell.cellImages.add(second);
            BitmapDrawable comb1 = new BitmapDrawable(bm.dices_highlighted_border);
            comb1.setBounds(second.getBounds());
            cell.cellImages.add(comb1);
        } else {
            Rect tempR = new Rect(left, top, left + tempWidth, top + tempWidth);
            BitmapDrawable temp = new BitmapDrawable(bm.dicesNormal.get(imageIndex));
            temp.setBounds(tempR);
            cell.cellImages.add(temp);
            BitmapDrawable comb = new BitmapDrawable(bm.dices_highlighted_border);
            comb.setBounds(tempR);
            cell.cellImages.add(comb);

        }

    }

    private void initExampleImages(Cell cell, int row) {
        // The dice row spans the column minus a borderOffset margin on each side and is centered
        // in the cell; columnWidth 220 and borderOffset 10 give width 200, and 5 dice give
        // imageWidth 40.
        int width = cell.columnWidth - 2 * borderOffset;
        int imageWidth = width / Constants.dicesNr;
        int imageHeight = imageWidth;
        Rect r = cell.cellBounds;
        int left = (r.centerX() - (width) / 2);
        int top = (r.centerY() - imageHeight / 2);
        // Each case adds (die, plain border) pairs; the getRandon picks change on every init, and
        // rows outside 1 to 8 add nothing.
        switch (row) {
            case 1:
            case 7:
                for (int i = 0; i < Constants.dicesNr; i++) {
                    cell.cellImages.add(new BitmapDrawable(bm.dicesNormal.get(Utils.getRandon(6))));
                    cell.cellImages.add(new BitmapDrawable(bm.dices_normal_border));
                }
                break;
            case 2: {
                for (int i = 0; i < 3; i++) {
                    cell.cellImages.add(new BitmapDrawable(bm.dicesNormal.get(4)));
                    cell.cellImages.add(new BitmapDrawable(bm.dices_normal_border));
                }
                for (int i = 0; i < 2; i++) {
                    cell.cellImages.add(new BitmapDrawable(bm.dicesNormal.get(Utils.getRandon(4))));
                    cell.cellImages.add(new BitmapDrawable(bm.dices_normal_border));
                }
                break;
            }
            case 3:{
                for (int i = 0; i < 4; i++) {
                    cell.cellImages.add(new BitmapDrawable(bm.dicesNormal.get(5)));
                    cell.cellImages.add(new BitmapDrawable(bm.dices_normal_border));
                }
                    cell.cellImages.add(new BitmapDrawable(bm.dicesNormal.get(Utils.getRandon(4))));
                    cell.cellImages.add(new BitmapDrawable(bm.dices_normal_border));

                break;
            }
            case 4:{
                for (int i = 0; i < 3; i++) {
                    cell.cellImages.add(new BitmapDrawable(bm.dicesNormal.get(4)));
                    cell.cellImages.add(new BitmapDrawable(bm.dices_normal_border));
                }
                for (int i = 0; i < 2; i++) {
                    cell.cellImages.add(new BitmapDrawable(bm.dicesNormal.get(2)));
                    cell.cellImages.add(new BitmapDrawable(bm.dices_normal_border));
                }
                break;
            }
            case 5:{
                for (int i = 0; i < 4; i++) {
                    cell.cellImages.add(new BitmapDrawable(bm.dicesNormal.get(i)));
                    cell.cellImages.add(new BitmapDrawable(bm.dices_normal_border));
                }
                    cell.cellImages.add(new BitmapDrawable(bm.dicesNormal.get(5)));
                    cell.cellImages.add(new BitmapDrawable(bm.dices_normal_border));

                break;
            }
            case 6:
                for (int i = 0; i < Constants.dicesNr; i++) {
                    cell.cellImages.add(new BitmapDrawable(bm.dicesNormal.get(1 + i)));
                    cell.cellImages.add(new BitmapDrawable(bm.dices_normal_border));
                }
                break;
            case 8:
                for (int i = 0; i < Constants.dicesNr; i++) {
                    cell.cellImages.add(new BitmapDrawable(bm.dicesNormal.get(1)));
                    cell.cellImages.add(new BitmapDrawable(bm.dices_normal_border));
                }
                break;

        }
        // Images come in pairs (die, border); both of a pair share the same position
        for (int i = 0; i < 10; i++) {
            BitmapDrawable bd = cell.cellImages.get(i);
            int newLeft;
            if (i % 2 == 1) {
                // An odd index is the border of the die before it and takes that die's slot: i = 5
                // gives slot 2, like i = 4.
                newLeft = left + ((i - 1) / 2) * (imageWidth + 1);
            } else {
                newLeft = left + (i / 2) * (imageWidth + 1);
            }
            bd.setBounds(newLeft, top, newLeft + imageWidth, top + imageHeight);
        }
    }

    public RectF getBorderRect() {
        // Null until draw has run once.
        return borderRect;
    }

    /**
     * Inner class that reads the table's rowsNumber, tableCells, borderOffset and paints; init
     * fills its fields before any draw.
     */
    public class Cell {
        Rect cellBounds = new Rect();
        ArrayList<BitmapDrawable> cellImages = new ArrayList<>();
        String cellString;
        int columnWidth;

        public void draw(Canvas canvas, int row) {
            int x = cellBounds.centerX();
            int y = cellBounds.top;
            int height = cellBounds.height();
            if (!cellImages.isEmpty()) {
                // Except in the last row, text is drawn in the strip from borderOffset above the
                // first image's bottom down to the cell bottom; the last row keeps the whole cell.
                if (row != rowsNumber - 1) {
                    height = this.cellBounds.bottom - cellImages.get(0).getBounds().bottom;
                    y = cellImages.get(0).getBounds().bottom - borderOffset;
                }

                // Matches row 1's first column, or any row-1 cell of the same width, and draws
                // die, dash, die from the four entries built by the two-die layout.
                if (row == 1 && columnWidth == tableCells[row][0].columnWidth) {
                    BitmapDrawable image = cellImages.get(0);
                    canvas.drawRect(image.getBounds(), combPaint);
                    image.draw(canvas);
                    cellImages.get(1).draw(canvas);

                    float witdh = tp.measureText("-");
                    // The dash baseline uses the bitmap's own pixel height, not the scaled bounds.
                    int yy = image.getBounds().top + image.getBitmap().getHeight() / 2 - borderOffset;
                    canvas.drawText("-", x - witdh / 2, yy, tableTextPaint);

                    image = cellImages.get(2);
                    canvas.drawRect(image.getBounds(), combPaint);
                    image.draw(canvas);
                    cellImages.get(3).draw(canvas);
                } else {
                    // Even indices are dice and get the white backing; odd indices are borders
                    // drawn over them.
                    for (int i = 0; i < cellImages.size(); i++) {
                        BitmapDrawable image = cellImages.get(i);
                        if (i % 2 == 0) {
                            canvas.drawRect(image.getBounds(), combPaint);
                        }
                        image.draw(canvas);
                    }
                }
            }
            if (cellString != null) {
                float witdh = tp.measureText(cellString);
                // Text wider than the column minus borderOffset is wrapped by StaticLayout with
                // centered lines and 0.9 line spacing, then centered vertically in the whole cell,
                // ignoring the strip computed above.
                if (witdh > columnWidth - borderOffset) {
                    StaticLayout layout = new StaticLayout(cellString, tp, columnWidth - borderOffset, Layout.Alignment.ALIGN_CENTER, 0.9f, 0.0f,
                            false);
                    // save and restore keep the translation from shifting whatever is drawn next.
                    canvas.save();
                    canvas.translate(cellBounds.left + borderOffset / 2, cellBounds.centerY() - layout.getHeight() / 2);
                    layout.draw(canvas);
                    canvas.restore();
                } else {
                    // Fitting text is centered on the cell's x center, with its baseline from
                    // Utils.getTextY for the chosen strip.
                    canvas.drawText(cellString, x - witdh / 2, Utils.getTextY(y, height, tableTextPaint), tableTextPaint);
                }
            }
        }

    }

}
