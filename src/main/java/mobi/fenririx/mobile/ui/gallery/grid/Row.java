package mobi.fenririx.mobile.ui.gallery.grid;

/**
 * One row of the timeline: a date label (type 0) or up to three pictures (type 1), given as
 * indexes into the picture list; a null index is an empty cell.
 */
class Row {
    final int type;
    CharSequence timeLabel;
    /**
     * Always three cells. Unused cells, and all cells of a date row, stay null.
     */
    final Integer[] pictureIndeces = new Integer[3];

    Row(int type) {
        this.type = type;
    }
}
