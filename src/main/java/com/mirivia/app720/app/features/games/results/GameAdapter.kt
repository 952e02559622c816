/*
 * Shows finished game entries (ContentItem) as result rows in a RecyclerView, one row per item.
 * GameResultsFragment creates the adapter empty and later hands it a whole new list through
 * setSheets, which rebinds every row; until then getItemCount reports 0. Each SheetViewHolder
 * looks up its views once and, on every bind, picks a layout from buttonActionType. Puzzle and
 * memory rows show a move count, the two quiz types build comma-separated answer lists, and all
 * four show the SheetSizer.getSheetHeight value as points. The state icon depends only on
 * isLocked.
 */
package com.mirivia.app720.app.features.games.results

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.content.model.ContentItem
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.helper.SheetSizer
import com.mirivia.theswanhotelcollection.R

class GameAdapter(private val activity: AppActivity) : RecyclerView.Adapter<GameAdapter.SheetViewHolder>() {

    /**
     * Null until setSheets is first called; getItemCount treats null as an empty list.
     */
    private var sheets: List<ContentItem>? = null

    val themeColor: Int

    /**
     * Read once at construction, so later changes to activity.themeColor do not reach this adapter
     * or holders already created.
     */
    init {
        this.themeColor = activity.themeColor
    }

    override fun onBindViewHolder(holder: SheetViewHolder, position: Int) {
        // The !! relies on RecyclerView binding only positions below getItemCount, which is 0
        // while sheets is null.
        val sheet = this.sheets!![position]
        holder.bindSheet(sheet)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SheetViewHolder {
        // attachToRoot is false so RecyclerView adds the row itself, while the parent still
        // supplies the layout params used for inflation.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_game_result_item, parent, false)
        return SheetViewHolder(view, this.activity)
    }

    fun setSheets(games: List<ContentItem>) {
        this.sheets = games
        // The given list reference is stored as is, and every row is rebound with no per-item
        // change animations.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (this.sheets != null) this.sheets!!.size else 0
    }

    /**
     * Inner so the holder can read the adapter's themeColor in its init block.
     */
    inner class SheetViewHolder(v: View, private val activity: AppActivity) : RecyclerView.ViewHolder(v) {

        private val titleView: TextView
        private val myAnswerView: TextView
        private val goodAnswerView: TextView
        private val pointsView: TextView
        private val stateView: ImageView

        init {
            val pointsLabelView = v.findViewById<TextView>(ViewIds.textViewPointsLabel)

            this.titleView = v.findViewById(ViewIds.textViewTitle)
            this.myAnswerView = v.findViewById(ViewIds.textViewMyAnswer)
            this.goodAnswerView = v.findViewById(ViewIds.textViewGoodAnswer)
            this.pointsView = v.findViewById(ViewIds.textViewPoints)
            this.stateView = v.findViewById(ViewIds.imageViewState)

            // The points color is set once per holder, so recycled holders keep the theme color
            // without setting it again on each bind.
            this.pointsView.setTextColor(themeColor)
        }

        fun bindSheet(sheet: ContentItem) {
            this.titleView.text = sheet.subtitle

            if (sheet.buttonActionType == ContentItem.TYPE_PUZZLE) {
                this.myAnswerView.visibility = View.VISIBLE
                this.myAnswerView.text = activity.getString(R.string.number_of_move, sheet.gameLevel)
                // Visibility is set on every bind because a recycled holder may come from a quiz
                // row that left this view VISIBLE.
                this.goodAnswerView.visibility = View.GONE

                // Concatenating with an empty string turns the SheetSizer value into display text.
                this.pointsView.text = "" + SheetSizer.getSheetHeight(sheet)
            } else if (sheet.buttonActionType == ContentItem.TYPE_MEMORY) {
                this.myAnswerView.visibility = View.VISIBLE
                this.myAnswerView.text = activity.getString(R.string.number_of_move, sheet.gameLevel)
                this.goodAnswerView.visibility = View.GONE

                this.pointsView.text = "" + SheetSizer.getSheetHeight(sheet)
            } else if (sheet.buttonActionType == ContentItem.TYPE_QUIZZ) {

                // The counters drive both the separator placement and the choice between the
                // singular and plural strings.
                var counterGood = 0
                var counterMyAnswer = 0

                val goodAnswers = StringBuilder()
                val myAnswers = StringBuilder()

                // An answer can be both correct and selected and then lands in both lists.
                // Example: A (correct, selected), B (correct), C (selected) gives goodAnswers "A,
                // B" with counterGood 2, so good_answers, and myAnswers "A, C" with
                // counterMyAnswer 2, so my_answers.
                sheet.buttonQuizzAnswers.forEach { answer ->
                    if (answer.correct) {
                        if (counterGood == 0) {
                            goodAnswers.append(answer.answer)
                        } else {
                            goodAnswers.append(", ")
                            goodAnswers.append(answer.answer)
                        }
                        counterGood += 1
                    }
                    if (answer.selected) {
                        if (counterMyAnswer == 0) {
                            myAnswers.append(answer.answer)
                        } else {
                            myAnswers.append(", ")
                            myAnswers.append(answer.answer)
                        }
                        counterMyAnswer += 1
                    }
                }


                this.myAnswerView.visibility = View.VISIBLE
                // Correct answers are shown only when isLocked is false, which is also the case
                // that draws the red cross icon below.
                if (!sheet.isLocked) {
                    this.goodAnswerView.text = if (counterGood <= 1) activity.getString(R.string.good_answer, goodAnswers.toString()) else activity.getString(R.string.good_answers, goodAnswers.toString())
                    this.goodAnswerView.visibility = View.VISIBLE
                } else {
                    this.goodAnswerView.visibility = View.GONE
                }

                // With no selected answer, counterMyAnswer stays 0 and my_answer is formatted with
                // an empty string.
                this.myAnswerView.text = if (counterMyAnswer <= 1) activity.getString(R.string.my_answer, myAnswers.toString()) else activity.getString(R.string.my_answers, myAnswers.toString())

                this.pointsView.text = "" + SheetSizer.getSheetHeight(sheet)

            } else if (sheet.buttonActionType == ContentItem.TYPE_FREE_QUIZZ) {

                var counterGood = 0

                val goodAnswers = StringBuilder()

                // The label lets return@answers end only the current answer's iteration and move
                // on to the next answer.
                sheet.buttonQuizzAnswers.forEach answers@{ answer ->
                    if (answer.correct) {
                        // Example: a correct answer " Paris , paris, " is trimmed, then split into
                        // "Paris ", " paris" and "", and only "Paris" is appended. A correct
                        // answer whose chunks are all blank adds nothing and does not raise
                        // counterGood.
                        val answerText = answer.answer.trim()
                        val chunks = answerText.split(",");
                        chunks.forEach { chunk ->
                            val trimmed = chunk.trim()
                            if(trimmed.isNotEmpty()){
                                if (counterGood == 0) {
                                    goodAnswers.append(trimmed)
                                } else {
                                    goodAnswers.append(", ")
                                    goodAnswers.append(trimmed)
                                }
                                counterGood += 1
                                // Only the first non-empty entry of each good answer is listed
                                return@answers
                            }
                        }
                    }
                }

                this.myAnswerView.visibility = View.VISIBLE
                if (!sheet.isLocked) {
                    this.goodAnswerView.text = if (counterGood <= 1) activity.getString(R.string.good_answer, goodAnswers.toString()) else activity.getString(R.string.good_answers, goodAnswers.toString())
                    this.goodAnswerView.visibility = View.VISIBLE
                } else {
                    this.goodAnswerView.visibility = View.GONE
                }

                // The text type takes the player's answer from gameUserResponse and always uses
                // the singular string.
                this.myAnswerView.text = activity.getString(R.string.my_answer, sheet.gameUserResponse)

                this.pointsView.text = "" + SheetSizer.getSheetHeight(sheet)
            }

            // The icon is rebuilt on every bind: isLocked true gives a checkmark tinted green,
            // false a cross tinted red, with SRC_ATOP applying the color only over the drawable's
            // own pixels.
            if (sheet.isLocked) {
                var drawable = ContextCompat.getDrawable(activity, R.drawable.app360_checkmark_big)!!
                drawable.setColorFilter(ContextCompat.getColor(activity, R.color.action_button_green), PorterDuff.Mode.SRC_ATOP);
                this.stateView.setImageDrawable(drawable)
            } else {
                var drawable = ContextCompat.getDrawable(activity, R.drawable.app360_croix)!!
                drawable.setColorFilter(ContextCompat.getColor(activity, R.color.beauty_red), PorterDuff.Mode.SRC_ATOP);
                this.stateView.setImageDrawable(drawable)
            }
        }
    }
}
