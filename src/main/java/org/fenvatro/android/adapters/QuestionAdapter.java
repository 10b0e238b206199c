/*
 * Renders each question of a record as a numbered row with its label and a short text form of its
 * answer. Row views are reused through a ViewHolder kept in the view's tag. Unless saved settings
 * hide skipped questions, a question with a relevance expression is evaluated by a QuestionLogic
 * built over the same list. When that result is not "true" and the last status is review mode, the
 * row shows the skip text with a greyed title and a hidden arrow. Otherwise the answer is
 * formatted by question type, and empty answers get placeholders that depend on the type.
 */
package org.fenvatro.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.fenvatro.android.Objects.Keys;
import org.fenvatro.android.Objects.Question;
import org.fenvatro.android.Objects.QuestionExtra;
import org.fenvatro.android.R;
import org.fenvatro.android.controls.LastStatusSaveControl;
import org.fenvatro.android.controls.SaveControl;
import org.fenvatro.android.logic.QuestionLogic;

public class QuestionAdapter extends BaseAdapter {


	private ArrayList<QuestionExtra> records;
	/**
	 * The Activity this adapter was built for.
	 */
	private final Activity mContext;
	private final LayoutInflater inflater;
	private final SaveControl save;
	private final QuestionLogic questionLogicService;
	private final LastStatusSaveControl statusSaveControl;

	public QuestionAdapter(Activity _context, ArrayList<QuestionExtra> records){


		this.records = records;
		mContext= _context;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.save = new SaveControl(mContext);
		// The logic object receives the list given here; setRecords later replaces only the
		// adapter's list, not this one.
		this.questionLogicService = new QuestionLogic(records);
		this.statusSaveControl  = new LastStatusSaveControl(_context);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Each call binds every view field on the holder, so a recycled row carries nothing over
		// from the question it showed before.
		final QuestionExtra question = getItem(position);

		ViewHolder viewHolder;
		// check if view exists
		if (view == null) {
			viewHolder = new ViewHolder();
			view = inflater.inflate(R.layout.item_list_record, null);
			viewHolder.tv1 = (TextView) view.findViewById(R.id.tv_title);
			viewHolder.tv2 = (TextView) view.findViewById(R.id.tv_answer);
			viewHolder.imv1 = (ImageView) view.findViewById(R.id.imv_next);
			view.setTag(viewHolder);
		} else {
			viewHolder = (QuestionAdapter.ViewHolder) view.getTag();
		}

		// Numbering is 1-based, so position 0 is shown as "1 - " followed by the label.
		viewHolder.tv1.setText((position + 1)+" - " + question.getLabel());
		boolean checkShowAnswer = true;
		// Any exception from the settings or the evaluation is ignored, leaving checkShowAnswer
		// true so the answer is shown.
		try {
			if(!save.isHideSkip()) {
				if (question.getRelevent()!=null && question.getRelevent().length()>0) {
					String resultOK = questionLogicService.evaluateRelevance(question.getRelevent()).toString();
					// The result is compared as the string "true", and a question is hidden only
					// when it fails relevance while review mode is on; outside review mode it is
					// always shown.
					if (!"true".equals(resultOK) && statusSaveControl.isReview())
						checkShowAnswer = false;
					else checkShowAnswer = true;
				} else
					checkShowAnswer = true;
			}
		}catch (Exception ex){
		}

		// Reset on every bind because a recycled row may still carry the grey skip color or an
		// action color from another question.
		viewHolder.tv1.setTextColor(mContext.getResources().getColorStateList(R.drawable.bg_change_text_black)); //set default color for title text
		if(checkShowAnswer) {
			if (question.getAnswer() != null && question.getAnswer().length() > 0) {

				String question_type = question.getType();
				//Lay noi dung cau tra loi hien thi len tv
				if (Question.TYPE_INFORMATION.equals(question_type)) {
					viewHolder.tv2.setText("");
				} else if (Question.TYPE_STRING.equals(question_type)) {
					String answer = question.getAnswer();
					// Only answers over 30 characters are cut, to their first 25; a 28-character
					// answer shows whole, while a 31-character one shows 25.
					if (answer.length() > 30)
						answer = answer.substring(0, 25);//shorten long answers
					viewHolder.tv2.setText(answer);
				} else if (Question.TYPE_INTEGER.equals(question_type)) {
					viewHolder.tv2.setText(question.getAnswer());
				} else if (Question.TYPE_DECIMAL.equals(question_type)) {
					viewHolder.tv2.setText(question.getAnswer());
				} else if (Question.TYPE_DATE.equals(question_type)) {
					try {
						// A date answer is read as epoch milliseconds and formatted with
						// Keys.dateformat; a value that does not parse is shown raw.
						viewHolder.tv2.setText(Keys.dateformat.format(new Date(Long.parseLong(question.getAnswer()))));
					} catch (Exception ex) {
						viewHolder.tv2.setText(question.getAnswer());
					}
				} else if (Question.TYPE_GPS.equals(question_type)) {
					if (question.getAnswer().contains("#")) {
						// A GPS answer has the form "longitude#latitude". If parsing fails, the
						// answer is shown as it is.
						String[] abcStrings = question.getAnswer().split("#");
						try {
							// A missing second part throws as well and falls back to the raw
							// answer, as does a non-numeric part.
							float longi = Float.parseFloat(abcStrings[0]);
							float lat = Float.parseFloat(abcStrings[1]);
							viewHolder.tv2.setText(
									mContext.getString(R.string.activity_question_long) + longi + ": " +
											mContext.getString(R.string.activity_question_lat) + lat);
						} catch (Exception ex) {
							viewHolder.tv2.setText(question.getAnswer());
						}

					} else {
						viewHolder.tv2.setText(question.getAnswer());
					}


				} else if (Question.TYPE_RADIO.equals(question_type)) {

					// Options and values are parallel lists separated by "#!&#". The label at the
					// index of the matching value is shown; an answer matching no value as it is.
					viewHolder.tv2.setText(question.getAnswer());
					String arrp[] = question.getOption().split("#!&#");// lay noi dung hien thi tren tung phuong an

					String arrv[] = question.getValue().split("#!&#");
					// For example, with options "Yes#!&#No", values "1#!&#2" and answer "2", the
					// match at index 1 shows "No". An option list shorter than the values keeps
					// the raw answer for the unmatched index.
					for (int i = 0; i < arrv.length; i++) {
						if (arrv[i].equals(question.getAnswer()) && arrp != null) {
							if (arrp.length > i)
								viewHolder.tv2.setText(arrp[i]);
						}
					}

				} else if (Question.TYPE_DROPDOWN.equals(question_type)) {

					// Handled exactly like radio answers, mapping the stored value to its option
					// label.
					viewHolder.tv2.setText(question.getAnswer());

					String arrp[] = question.getOption().split("#!&#");

					String arrv[] = question.getValue().split("#!&#");
					for (int i = 0; i < arrv.length; i++) {
						if (arrv[i].equals(question.getAnswer()) && arrp != null) {
							if (arrp.length > i)
								viewHolder.tv2.setText(arrp[i]);
						}
					}

				} else if (Question.TYPE_CHECKBOX.equals(question_type)) {

					String arrp[] = question.getOption().split("#!&#");
					String arrv[] = question.getValue().split("#!&#");
					String show_text = "";
					for (int i = 0; i < arrv.length; i++) {
						// The answer is a set of values joined by "#!&#". A value matches when it
						// stands whole between separators or the answer's ends.
						if (("#!&#" + question.getAnswer() + "#!&#").contains("#!&#" + arrv[i] + "#!&#")) {
							if (arrp != null) {
								if (arrp.length > i)
									show_text += arrp[i] + "|";
							}
						}
					}
					// Drops the trailing "|" added after the last label; no matches leave an empty
					// text.
					if (show_text.length() > 0) {
						show_text = show_text.substring(0, show_text.length() - 1);
					}
					viewHolder.tv2.setText(show_text);

				} else if (Question.TYPE_SUBLIST.equals(question_type)) {

					// The answer is split on "#", and the row reports how many parts there are;
					// for example, "3#7#9" shows "3 Records Selected".
					String[] records = question.getAnswer().split("#");
					String show_text = "";
					for (int i = 0; i <= records.length; i++) {
						show_text = i + " Records selected";
					}
					if (show_text.length() > 0) {
						viewHolder.tv2.setText(records.length + " Records Selected");
					}
				} else if (Question.TYPE_SUBFORM.equals(question_type)) {
					viewHolder.tv2.setText(question.getAnswer());
				} else if (Question.TYPE_IMAGE.equals(question.getType())) {//check file exists

					if (question.getAnswer() == "" || question.getAnswer() == null) {
						viewHolder.tv2.setText(mContext.getString(R.string.activity_question_noimage));
					} else {
						// The row says an image is selected only when the answer names a file that
						// exists on the device.
						File imgDir = new File(question.getAnswer());
						if (imgDir.exists()) {
							viewHolder.tv2.setText(mContext.getString(R.string.activity_question_image_selected));
						} else {
							viewHolder.tv2.setText(mContext.getString(R.string.activity_question_noimage));
						}
					}
				} else {
					// A type matching none of the branches above is shown as an error text
					// containing the type name.
					viewHolder.tv2.setText(mContext.getString(R.string.error_que) + question_type + mContext.getString(R.string.unknown));
				}
			} else {
				// neu cau tra loi rong hoac khong co
				if (Question.TYPE_INFORMATION.equals(question.getType())) {
					// Information and subform rows use the action color for the title, and sublist
					// rows use the subform-list color, to mark them as entries to open rather than
					// unanswered fields.
					viewHolder.tv2.setText("");
					viewHolder.tv1.setTextColor(mContext.getResources().getColor(R.color.text_record_action));
				} else if (Question.TYPE_SUBFORM.equals(question.getType())) {
					viewHolder.tv1.setTextColor(mContext.getResources().getColor(R.color.text_record_action));
					viewHolder.tv2.setText(question.getKeyword() + " Subform");
				} else if (Question.TYPE_SUBLIST.equals(question.getType())) {
					viewHolder.tv1.setTextColor(mContext.getResources().getColor(R.color.text_subformlist));
					viewHolder.tv2.setText("");
				} else {
					// show neu chua duoc tra loi
					viewHolder.tv2.setText(R.string.no_answer);
				}
			}
			// The arrow is shown for every row that displays an answer and hidden only for skipped
			// rows.
			viewHolder.imv1.setVisibility(View.VISIBLE);
		}else{
			// not relevant
			viewHolder.imv1.setVisibility(View.INVISIBLE);
			viewHolder.tv2.setText(R.string.skip);
			viewHolder.tv1.setTextColor(Color.parseColor("#aaabaf"));
		}
		return view;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	public QuestionExtra getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public ArrayList<QuestionExtra> getRecords() {
		return records;
	}

	/**
	 * Replaces the list that getView and getCount read; the list redraws only after
	 * notifyDataSetChanged is called.
	 */
	public void setRecords(ArrayList<QuestionExtra> records) {
		this.records = records;
	}
	/**
	 * Caches the three views looked up once per inflated row so later binds skip findViewById.
	 */
	static class ViewHolder {
		TextView tv1;
		TextView tv2;
		ImageView imv1;
	}

}
