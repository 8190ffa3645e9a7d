package com.belverel.xdfplus.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belverel.xdfplus.R;
import com.belverel.xdfplus.core.Constants;
import com.belverel.xdfplus.core.ReflowDataManager;
import com.belverel.xdfplus.core.XDFLoader;
import com.belverel.xdfplus.core.XDFObject;

import java.util.ArrayList;

/** @brief Find screen of the reader.<br>
 * Searches the reflow text of the loaded document for the typed word and lists every hit with the
 * text around it and its page.<br>
 * <br>
 * -The hits go to XDFObject.setFindData, one XDFFindResultData per hit, in list order.<br>
 * -Choosing a row returns RESULT_OK with the int extra "findResult", the index of that hit.<br>
 */
public class XDFFindWordActivity extends Activity {
	private EditText mFindEditView;
	private TextView mNotFoundTextView;
	private ProgressDialog mFindingDialog;
	private FindResultAdapter mAdapter;
	// Index i of both lists is the same hit. They are changed only on the UI thread.
	private ArrayList<XDFFindResultData> mFindResultArray = new ArrayList<XDFFindResultData>();
	private ArrayList<String> mResultTextArray = new ArrayList<String>();
	// Sent as arg1 with every message of a search, so messages of an older search are dropped.
	private int mFindId;
	private boolean mFinding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.xdf_find_view);

		mFindEditView = (EditText) findViewById(R.id.findEditView);
		mFindEditView.setHint(R.string.default_find_text);
		mFindEditView.setOnEditorActionListener(mEditorActionListener);
		findViewById(R.id.btnFind).setOnClickListener(mClickListener);

		mNotFoundTextView = (TextView) findViewById(R.id.notFoundTextView);
		mNotFoundTextView.setVisibility(View.GONE);

		mAdapter = new FindResultAdapter();
		ListView listView = (ListView) findViewById(R.id.findResultListView);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(mItemClickListener);

		mFindingDialog = new ProgressDialog(this);
		mFindingDialog.setMessage(getResources().getString(R.string.finding_word));
		mFindingDialog.setIndeterminate(true);
		mFindingDialog.setCancelable(false);
	}

	@Override
	protected void onDestroy() {
		// A search still running finishes in the background; its messages are dropped.
		mFindId++;
		if (mFindingDialog != null && mFindingDialog.isShowing()) {
			mFindingDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Words shorter than two characters are refused with a message. Otherwise the list is cleared
	 * and the search runs on a worker thread.
	 */
	private void findWord() {
		if (mFinding) {
			return;
		}

		final String word = mFindEditView.getText().toString();
		if (word.length() < 2) {
			new AlertDialog.Builder(this).setMessage(R.string.short_find_word)
					.setPositiveButton(R.string.okay, null).show();
			return;
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mFindEditView.getWindowToken(), 0);

		final XDFObject xdfObject = XDFLoader.getInstance().getXDFObject();
		mFindResultArray = new ArrayList<XDFFindResultData>();
		mResultTextArray = new ArrayList<String>();
		// The document holds the same list the rows are built from, so a row index is an index
		// into XDFObject.getFindData().
		if (xdfObject != null) {
			xdfObject.setFindData(mFindResultArray);
		}
		mAdapter.notifyDataSetChanged();
		mNotFoundTextView.setVisibility(View.GONE);

		mFinding = true;
		mFindingDialog.show();
		final int findId = ++mFindId;
		Thread findThread = new Thread(new Runnable() {
			public void run() {
				try {
					findInDocument(xdfObject, word, findId);
				} finally {
					mHandler.sendMessage(mHandler.obtainMessage(
							Constants.MessageType.END_FIND_WORD, findId, 0));
				}
			}
		});
		findThread.start();
	}

	/**
	 * Worker side. Each page's text is its objects in group order; matching ignores case and may
	 * overlap ("aa" is found twice in "aaa"). The hits of a page are posted as one
	 * UPDATE_FIND_LISTVIEW message.
	 */
	private void findInDocument(XDFObject xdfObject, String word, int findId) {
		ReflowDataManager.TextPageData[] textPageData = (xdfObject == null) ? null : xdfObject.getTextPageData();
		if (textPageData == null) {
			return;
		}

		int wordLength = word.length();
		for (int page = 0; page < textPageData.length; page++) {
			ArrayList<ReflowDataManager.TextObjectData> objects = getPageObjects(textPageData[page]);
			StringBuilder sb = new StringBuilder(objects.size());
			for (ReflowDataManager.TextObjectData obj : objects) {
				sb.append(obj.ch);
			}
			String pageText = sb.toString();

			FindBatch batch = null;
			for (int i = 0; i + wordLength <= pageText.length(); i++) {
				if (!pageText.regionMatches(true, i, word, 0, wordLength)) {
					continue;
				}

				XDFFindResultData findResultData = new XDFFindResultData();
				for (int k = i; k < i + wordLength; k++) {
					ReflowDataManager.TextObjectData obj = objects.get(k);
					XDFFindResultData.FindWordRectData rectData = new XDFFindResultData.FindWordRectData();
					rectData.page = page;
					rectData.x = obj.x;
					rectData.y = obj.y;
					rectData.w = obj.w;
					rectData.h = obj.h;
					findResultData.positionArray.add(rectData);
				}

				if (batch == null) {
					batch = new FindBatch();
				}
				batch.results.add(findResultData);
				batch.texts.add(getResultText(pageText, i, wordLength));
			}

			if (batch != null) {
				mHandler.sendMessage(mHandler.obtainMessage(
						Constants.MessageType.UPDATE_FIND_LISTVIEW, findId, 0, batch));
			}
		}
	}

	/**
	 * The searchable objects of a page: every character object except images and empty ones.
	 */
	private ArrayList<ReflowDataManager.TextObjectData> getPageObjects(ReflowDataManager.TextPageData pageData) {
		ArrayList<ReflowDataManager.TextObjectData> objects = new ArrayList<ReflowDataManager.TextObjectData>();
		if (pageData == null || pageData.groupData == null) {
			return objects;
		}

		for (ReflowDataManager.TextGroupData groupData : pageData.groupData) {
			if (groupData == null || groupData.objectData == null) {
				continue;
			}
			for (ReflowDataManager.TextObjectData obj : groupData.objectData) {
				if (obj == null || obj.ch == 0
						|| (obj.flag & ReflowDataManager.TextObjectFlag.FLAG_OBJECT_TYPE) == ReflowDataManager.ObjectType.OBJECT_IMAGE) {
					continue;
				}
				objects.add(obj);
			}
		}
		return objects;
	}

	/**
	 * At most SEARCH_RESULT_MAX_LENGTH characters of the page text with the hit in the middle.
	 * For example, a 4-character hit at 100 in a long page gives characters 77 to 126.
	 */
	private String getResultText(String pageText, int start, int length) {
		int maxLength = Constants.SEARCH_RESULT_MAX_LENGTH;
		int before = Math.max(0, maxLength - length) / 2;
		int from = Math.max(0, start - before);
		int to = Math.min(pageText.length(), from + maxLength);
		from = Math.max(0, to - maxLength);

		char[] text = pageText.substring(from, to).toCharArray();
		for (int i = 0; i < text.length; i++) {
			// line breaks and other control characters would break the one-line row
			if (text[i] < ' ') {
				text[i] = ' ';
			}
		}
		return new String(text).trim();
	}

	/**
	 * The hits of one page, handed from the worker to the UI thread.
	 */
	private static class FindBatch {
		ArrayList<XDFFindResultData> results = new ArrayList<XDFFindResultData>();
		ArrayList<String> texts = new ArrayList<String>();
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 != mFindId) {
				return;
			}

			switch (msg.what) {
			case Constants.MessageType.UPDATE_FIND_LISTVIEW:
			{
				FindBatch batch = (FindBatch) msg.obj;
				mFindResultArray.addAll(batch.results);
				mResultTextArray.addAll(batch.texts);
				mAdapter.notifyDataSetChanged();
			}
				break;
			case Constants.MessageType.END_FIND_WORD:
				mFinding = false;
				if (mFindingDialog.isShowing()) {
					mFindingDialog.dismiss();
				}
				if (mFindResultArray.isEmpty()) {
					mNotFoundTextView.setText(R.string.not_found);
					mNotFoundTextView.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	};

	View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			findWord();
		}
	};

	TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
							&& event.getAction() == KeyEvent.ACTION_DOWN)) {
				findWord();
				return true;
			}
			return false;
		}
	};

	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The reader applies mFindResultArray.get(position) from XDFObject.getFindData().
			Intent intent = new Intent();
			intent.putExtra("findResult", position);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	/**
	 * Rows of xdf_find_text_item: the text around the hit and its 1-based page number.
	 */
	private class FindResultAdapter extends BaseAdapter {
		public int getCount() {
			return mFindResultArray.size();
		}

		public XDFFindResultData getItem(int position) {
			return mFindResultArray.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.xdf_find_text_item, parent, false);
			}

			TextView resultText = (TextView) convertView.findViewById(R.id.resultText);
			resultText.setText(mResultTextArray.get(position));
			TextView pageText = (TextView) convertView.findViewById(R.id.pageText);
			pageText.setText(String.valueOf(mFindResultArray.get(position).positionArray.get(0).page + 1));
			return convertView;
		}
	}
}
