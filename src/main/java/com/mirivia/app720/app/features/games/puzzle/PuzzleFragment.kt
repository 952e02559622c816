/*
 * Runs a picture puzzle: the sheet's downloaded game image is cut into a square grid of tiles,
 * shown shuffled in ImageViews, and the player drags one tile onto another to swap them. Two lists
 * form the shared state: pieceDrawables holds the tiles in solved order and pieceViews holds the
 * on-screen views in the same row-major order, so index i of each is one board cell. Every
 * accepted drop counts a move, stores the score through the sheet repository and checks whether
 * each view again shows its original tile. onViewCreated must set gridSize before
 * loadSourcePicture, because the split and the board both use it.
 */
package com.mirivia.app720.app.features.games.puzzle

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.DragEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.github.clans.fab.FloatingActionButton

import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.features.common.SheetFragment
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.app720.util2.screenWidthInPixel
import com.mirivia.theswanhotelcollection.R

import app.content.model.Download
import app.download.DownloadHelper
import app.download.queryDownloadDownloaded

/**
 * Gameplay depends on state: tiles can be dragged only in GameState.PLAY, which startNewGame sets
 * and onPuzzleSolved ends.
 */
class PuzzleFragment : SheetFragment() {

    /**
     * Tiles per side, taken as the integer square root of the sheet's position, so a position of 9
     * or 10 both give 3.
     */
    private var gridSize: Int = 0
    /**
     * While non-null, the touch listener starts no new drag; a drop, the end of a drag or
     * onDestroyView clears it.
     */
    private var draggedView: View? = null
    /**
     * Number of accepted swaps in the current game.
     */
    private var moveCount: Int = 0
    private var sourcePicture: Download? = null
    /**
     * Board cells in row-major order, filled in onViewCreated.
     */
    private var pieceViews: MutableList<ImageView> = emptyList<ImageView>().toMutableList()
    /**
     * Tiles in solved order: cell (x, y) should show the tile at index y * gridSize + x.
     */
    private var pieceDrawables: List<Drawable> = emptyList()

    /**
     * Compares each view's current drawable with the solved-order list using Drawable equality, so
     * the views must hold the same objects that splitPicture made.
     */
    private fun isSolved(): Boolean {
        val pieces = collectPieceDrawables()
        return pieces == pieceDrawables
    }

    /**
     * Returns early when there is no playable sheet or it is locked. Otherwise it stores a
     * snapshot of the board and, if a path comes back, records it as the sheet's saved image.
     */
    private fun saveProgress() {
        val sheet = activity.dao.sheetRepository.findPlayableSheet(sheetId)
        if (sheet == null || sheet.isLocked) return
        // captureBoard needs a laid-out board, because creating a bitmap with zero width or height
        // throws.
        val image = captureBoard(requireView().findViewById<LinearLayout>(ViewIds.linearlayoutPuzzle))
        val filePath = DownloadHelper.saveGameProgressBitmap(
            appActivity,
            image,
            sheetId
        )
        if (filePath.isNotEmpty()) activity.dao.sheetRepository

            .setSheetPath(sheetId, filePath)
    }

    private fun collectPieceDrawables(): List<Drawable> {
        val pieces = mutableListOf<Drawable>()
        pieceViews.forEach {
            pieces.add(it.drawable)
        }
        return pieces.toList()
    }

    /**
     * Shows a saved board image as the board's background and makes the cells visible. If the file
     * cannot be decoded, the board is left unchanged.
     */
    private fun loadPicture(imagePath: String) {
        val sourceImage = BitmapFactory.decodeFile(imagePath)
        if (sourceImage != null) {
            val drawabled = BitmapDrawable(resources, sourceImage)
            pieceViews.forEach {
                it.visibility = View.VISIBLE
            }
            val linearLayout = requireView().findViewById<LinearLayout>(ViewIds.linearlayoutPuzzle)

            linearLayout.background = drawabled
        }
    }

    /**
     * Clears a saved background before a restart so that only the shuffled tiles show.
     */
    private fun clearBackground() {
        pieceViews.forEach {
            it.visibility = View.VISIBLE
        }
        val linearLayout = requireView().findViewById<LinearLayout>(ViewIds.linearlayoutPuzzle)
        linearLayout.setBackgroundColor(Color.WHITE)
    }

    /**
     * Draws the view and its children at their current size into a new ARGB_8888 bitmap, tile
     * padding included.
     */
    private fun captureBoard(view: View?): Bitmap {
        val bitmap = Bitmap.createBitmap(view!!.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    companion object {
        private const val TAG = "PuzzleFragment"
        /**
         * Stores the sheet and category ids under SheetFragment's argument keys.
         */
        fun newInstance(sheetId: String, categoryId: String?): PuzzleFragment {
            val fragment = PuzzleFragment()
            val args = Bundle()
            args.putString(SheetFragment.SHEET_ID_KEY, sheetId)
            args.putString(SheetFragment.CATEGORY_ID_KEY, categoryId)
            fragment.arguments = args
            return fragment
        }

        fun getTag(): String {
            return TAG
        }
    }

    fun getDraggedView(): View? {
        return draggedView
    }

    fun setDraggedView(view: View?) {
        this.draggedView = view
    }

    /**
     * When leaving a game in progress on a saved sheet, every cell not showing its own tile is
     * painted gray before the board is captured. The stored image therefore shows only correctly
     * placed tiles. The size check keeps the index loop inside both lists.
     */
    override fun onDestroyView() {
        this.draggedView = null
        val sheet = currentSheet
        if (state == GameState.PLAY && sheet != null && sheet.isValid() && sheet.saved && pieceViews.isNotEmpty() && pieceDrawables.isNotEmpty() && pieceViews.size == pieceDrawables.size) {
            val transparentDraw = ColorDrawable(Color.GRAY)
            pieceDrawables.forEachIndexed { i, d ->
                if (pieceViews[i].drawable != d) {
                    pieceViews[i].setImageDrawable(transparentDraw)
                }
            }
            saveProgress()
        }
        super.onDestroyView()
    }

    /**
     * Cuts the picture into gridSize × gridSize tiles in row-major order. Tile sizes use integer
     * division, so a 1000 px wide picture with a grid of 3 gives tiles 333 px wide and its last
     * pixel column is dropped.
     */
    fun splitPicture(picture: Bitmap, gridSize: Int): List<Drawable> {
        val drawables = mutableListOf<Drawable>()
        val width = (picture.width / gridSize)
        val height = (picture.height / gridSize)

        for (y in 0 until gridSize) {
            for (x in 0 until gridSize) {
                drawables.add(
                    BitmapDrawable(
                        appActivity.resources,
                        Bitmap.createBitmap(picture, x * width, y * height, width, height)
                    )
                )
            }
        }
        return drawables.toList()
    }

    /**
     * Puts the solved tiles into the cells in random order, resets the count and enables dragging.
     * It reuses the current pieceDrawables and does not split the picture again.
     */
    fun startNewGame() {
        val pieces = pieceDrawables.toMutableList()
        pieces.shuffle()
        pieceViews.forEachIndexed { i, v ->
            v.setImageDrawable(pieces[i])
            // The 2 px padding shows gaps between tiles during play; onPuzzleSolved sets it to 0.
            v.setPadding(2, 2, 2, 2)
        }
        moveCount = 0
        updateMoveCountView()
        state = GameState.PLAY
    }

    fun updateMoveCountView() {
        val textViewCount = requireView().findViewById<TextView>(ViewIds.textViewCount)
        textViewCount.text = appActivity.getString(R.string.number_of_move, moveCount)
    }

    /**
     * Ends the game so further drops are ignored and closes the gaps between tiles. If the sheet
     * is unlocked, the whole source image is stored as the sheet's saved picture. The move count
     * is then stored as progress, which also replaces currentSheet.
     */
    fun onPuzzleSolved() {
        state = GameState.WIN_OR_LOOSE
        pieceViews.forEach {
            it.setPadding(0, 0, 0, 0)
        }
        val sheet = currentSheet
        if (sheet != null && !sheet.isLocked) {
            val gameImages = sheet.buttonGameImages
            if (gameImages.isNotEmpty()) {
                val gameImage = gameImages[0]
                val picture: Download? = activity.dao.realm.let {
                    it.queryDownloadDownloaded(
                        Download.ImageRequestKind.sheetGame(),
                        sheetId,
                        gameImage.fileName
                    ).findFirst()
                }
                if (picture != null) {
                    val image = BitmapFactory.decodeFile(picture.path)
                    val filePath = DownloadHelper.saveGameProgressBitmap(
                        appActivity,
                        image,
                        sheetId
                    )
                    if (filePath.isNotEmpty()) activity.dao.sheetRepository
                        .setSheetPath(sheetId, filePath)
                }
            }
        }
        this.currentSheet = activity.dao.sheetRepository.setSheetProgress(
            this.sheetId,
            moveCount
        )
        showFabMenu()
        YoYo.with(Techniques.Tada)
            .duration(1000)
            .playOn(requireView().findViewById<LinearLayout>(ViewIds.linearlayoutPuzzle))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val sheet = currentSheet
        if (sheet == null) return
        // For example, a position of 16 gives a 4 × 4 grid of 16 tiles.
        this.gridSize = Math.sqrt(sheet.position.toDouble()).toInt()
        this.pieceViews = mutableListOf()
        state = GameState.INPROCESS
        loadSourcePicture()
        val textViewIntroduction = requireView().findViewById<TextView>(ViewIds.textViewIntroduction)
        textViewIntroduction.text = sheet.gameIntroduction
        val draws = pieceDrawables.toMutableList()
        // Space left for tiles: the screen width minus 16 dp and 4 dp per tile. On a 1080 px
        // screen where 16 dp is 48 px and 4 dp is 12 px, a grid of 3 gets (1080 − 48 − 36) / 3 =
        // 332 px square tiles.
        val width = activity.screenWidthInPixel -
                activity.convertDpToPixel(
                    16f
                ) - (this.gridSize * activity.convertDpToPixel(4f))
        val pieceWidth = (width / this.gridSize)
        // Rows come from the number of tiles actually split, so if the picture could not be
        // loaded, no cells are built.
        val row = Math.sqrt(draws.size.toDouble()).toInt()
        for (y in 0 until row) {
            val lineLayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val line = LinearLayout(appActivity)
            line.setBackgroundColor(0)
            line.layoutParams = lineLayoutParams
            val linearLayout = requireView().findViewById<LinearLayout>(ViewIds.linearlayoutPuzzle)
            linearLayout.addView(line)
            for (x in 0 until row) {
                val drawableView = ImageView(appActivity)
                drawableView.adjustViewBounds = true
                drawableView.setPadding(2, 2, 2, 2)
                drawableView.scaleType = ImageView.ScaleType.FIT_XY
                val drawLayoutParams = LinearLayout.LayoutParams(pieceWidth, pieceWidth)
                pieceViews.add(drawableView)
                drawableView.layoutParams = drawLayoutParams
                drawableView.setOnClickListener {
                    val s = currentSheet
                    if (s != null && s.locked) {
                        YoYo.with(Techniques.Tada).duration(1000).playOn(
                            requireView().findViewById(ViewIds.linearlayoutPuzzle)
                        )
                    }
                }
                // Returns false, so the touch is not consumed and the view's own click handling
                // still runs.
                drawableView.setOnTouchListener { v, _ ->
                    if (draggedView == null) {
                        if (state == GameState.PLAY) {
                            setDraggedView(v)
                            val shadow = View.DragShadowBuilder(v)
                            // Below Android N only the deprecated startDrag exists. Both calls
                            // pass the source view as local state, which the drop handler reads.
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                                @Suppress("DEPRECATION")
                                drawableView.startDrag(
                                    null,
                                    shadow,
                                    drawableView, 0
                                )
                            } else {
                                drawableView.startDragAndDrop(
                                    null,
                                    shadow,
                                    drawableView, 0
                                )
                            }
                        }
                    }
                    false
                }
                drawableView.setOnDragListener { v, event ->
                    when (event.action) {
                        DragEvent.ACTION_DROP -> {
                            // The local state is the view where the drag began; dropping a tile on
                            // itself is rejected.
                            val draggedView: ImageView? = event.localState as? ImageView
                            setDraggedView(null)
                            if (draggedView == null || draggedView == v) return@setOnDragListener false
                            if (state == GameState.PLAY) {
                                val sheetLocked = currentSheet
                                // On a locked sheet, the drop is accepted but no move is made.
                                if (sheetLocked == null || sheetLocked.isLocked) return@setOnDragListener true
                                moveCount++
                                this.currentSheet = activity.dao.sheetRepository
                                    .setSheetScore(
                                        this.sheetId,
                                        moveCount
                                    )
                                val textViewCount =
                                    requireView().findViewById<TextView>(ViewIds.textViewCount)
                                textViewCount.text =
                                    appActivity.getString(R.string.number_of_move, moveCount)
                                // Swaps the two cells' tiles, then tests the whole board.
                                val drawL = draggedView.drawable
                                draggedView.setImageDrawable(drawableView.drawable)
                                drawableView.setImageDrawable(drawL)
                                if (isSolved()) onPuzzleSolved()
                            }
                        }
                        // Fires for every listening view, including when a drag ends outside the
                        // board, so draggedView is always reset and the next touch can drag again.
                        DragEvent.ACTION_DRAG_ENDED -> {
                            setDraggedView(null)
                            return@setOnDragListener false
                        }
                    }
                    true
                }
                line.addView(drawableView)
            }
        }
        val fabMenuReplay = requireView().findViewById<FloatingActionButton>(
            ViewIds.floatingActionButtonReplay
        )
        // Restarting is allowed only once the repository reports the sheet as saved.
        fabMenuReplay.setOnClickListener {
            val sht = activity.dao.sheetRepository.findPlayableSheet(sheetId)
            if (sht != null && sht.isSaved) restartGame()
        }
        // A sheet that is not yet saved starts a shuffled game. A saved sheet restores the move
        // count and shows its stored image behind empty cells. Because state stays INPROCESS
        // there, tiles cannot be dragged until the replay button calls restartGame.
        if (!sheet.isSaved) startNewGame() else {
            moveCount = sheet.gameLevel
            updateMoveCountView()
            val savedPath: String? = sheet.gameImageSavedPath
            // Without a stored board image, the unsplit source picture is shown instead; this
            // BitmapDrawable constructor decodes the file path itself.
            if (!savedPath.isNullOrEmpty()) loadPicture(savedPath) else {
                val imagePath = sourcePicture?.path
                if (!imagePath.isNullOrEmpty()) {
                    val linearLayoutSrc =
                        requireView().findViewById<LinearLayout>(ViewIds.linearlayoutPuzzle)
                    linearLayoutSrc.background =
                        BitmapDrawable(appActivity.resources, imagePath)
                }
            }
        }
    }

    /**
     * Uses the first game image of the current sheet. If it is downloaded and decodable, the
     * record is kept and the picture is split into pieceDrawables; otherwise pieceDrawables keeps
     * its previous value.
     */
    fun loadSourcePicture() {
        val sheet = currentSheet
        val images = sheet?.buttonGameImages
        val gameImage = images?.firstOrNull()
        if (gameImage != null) {
            val picture: Download? = activity.dao.realm.let {
                it.queryDownloadDownloaded(
                    Download.ImageRequestKind.sheetGame(),
                    this.sheetId,
                    gameImage.fileName
                ).findFirst()
            }
            if (picture != null) {
                this.sourcePicture = picture
                val image = BitmapFactory.decodeFile(picture.path) ?: return
                pieceDrawables = splitPicture(image, gridSize).toMutableList()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_puzzle, container, false) as ViewGroup

        // The superclass result is not used; the inflated puzzle layout is returned.
        super.onCreateView(inflater, container, savedInstanceState)
        return v
    }

    /**
     * Order matters: cells are made visible on a white background, the sheet is reloaded, and then
     * startNewGame shuffles the tiles and sets PLAY.
     */
    fun restartGame() {
        state = GameState.INPROCESS
        hideFabMenu()
        clearBackground()
        loadSheet()
        startNewGame()
    }
}
