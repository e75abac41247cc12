/*
 * Wraps a dictionary entry parsed from JSON with its images and comments, and starts the server
 * tasks that act on it. Instances are shared through the services cache, keyed by the entry's
 * text. The images and comments lists stay null until they are filled from JSON, set directly or
 * loaded, and isPartial, isCompleted and loadImages all rely on that null. Each async method
 * registers a success callback on the task's Deferred and then returns it.
 */
package com.synotix.lafdict.services;

import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.json.JsonWord;
import com.synotix.lafdict.services.tasks.LoadImagesAsyncTask;
import com.synotix.lafdict.services.tasks.ToggleFavouriteAsyncTask;
import com.synotix.lafdict.services.tasks.UploadImageAsyncTask;
import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.Ignored;
import com.brilefen.utils.IoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Word extends JsonWord {

	private final LafdictServices lafdictServices;
	/**
	 * Null means not loaded; an empty list is only stored when set or loaded explicitly.
	 */
	private List<Image> images;
	private List<Comment> comments;

	public Word(LafdictServices lafdictServices) {
		this.lafdictServices = lafdictServices;
	}

	/**
	 * A word already cached under its "text" is returned as it is, and the new JSON for it is
	 * ignored. New words that fail isValid are skipped, so the result can be shorter than the
	 * array.
	 */
	public static List<Word> fromJson(LafdictServices services, JSONArray jsonWordArray) throws JSONException {
		List<Word> words = new ArrayList<>(jsonWordArray.length());
		for(int i = 0; i < jsonWordArray.length(); ++i) {
			JSONObject jsonWord = jsonWordArray.getJSONObject(i);
			Word word = services.getCachedWord(jsonWord.getString("text"));
			if(word != null) {
				words.add(word);
			} else {
				word = new Word(services);
				word.fromJson(jsonWord);
				if(word.isValid()) {
					services.cacheWord(word);
					words.add(word);
				}
			}
		}
		return words;
	}

	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		super.fromJson(jsonObject);
		JSONArray jsonImages = jsonObject.optJSONArray("images");
		// An absent or empty array leaves the list null, so such a word still counts as partial.
		if(jsonImages != null && !jsonImages.isEmpty()) {
			this.images = Image.fromJson(lafdictServices, jsonImages, this);
		}
		JSONArray jsonComments = jsonObject.optJSONArray("comments");
		if(jsonComments != null && !jsonComments.isEmpty()) {
			this.comments = Comment.fromJson(lafdictServices, jsonComments);
		}
	}

	/**
	 * Exact opposite of isCompleted: true while either list is still null.
	 */
	public boolean isPartial() {
		return comments == null || images == null;
	}

	public boolean isCompleted() {
		return comments != null && images != null;
	}

	public Deferred<Image, LafdictException> uploadImage(File file, String caption) {
		UploadImageAsyncTask task = new UploadImageAsyncTask(this.lafdictServices);
		task.execute(this, file, caption);
		// Once the upload succeeds, the user's profile is reloaded through the services.
		task.df.done(this.lafdictServices, LafdictServices::loadMyProfile);
		return task.df;
	}

	public Deferred<Ignored, LafdictException> toggleFavourite(boolean want) {
		ToggleFavouriteAsyncTask task = new ToggleFavouriteAsyncTask(this.lafdictServices);
		task.execute(this.getText(), want);
		// The local favourite flag changes only after the server call succeeds, so it stays as it
		// was on failure.
		task.df.done(this, word->word.setFavourite(want));
		return task.df;
	}

	public Deferred<List<Image>, LafdictException> loadImages(boolean reload) {
		// A cached list is returned in a Deferred that is already resolved. A reload, or a list
		// that is still null, starts a network load whose result replaces images.
		if(!reload && this.images != null) {
			Deferred<List<Image>, LafdictException> deferred = new Deferred<>();
			deferred.callback(this.images);
			return deferred;
		}
		LoadImagesAsyncTask task = new LoadImagesAsyncTask(this.lafdictServices);
		task.execute(this);
		task.df.done(this, Word::setImages);
		return task.df;
	}

	public int getImageNumber() {
		if(images == null) {
			return 0;
		} else {
			return images.size();
		}
	}

	public int getCommentNumber() {
		if(comments == null) {
			return 0;
		} else {
			return comments.size();
		}
	}

	/**
	 * Gives a fixed placeholder text when the paraphrase is empty, and otherwise joins its lines
	 * with spaces so it fits on one line.
	 */
	public String getShortParaphrase() {
		if(IoUtils.isEmpty(this.getParaphrase())) {
			return "没有解释。";
		} else {
			return this.getParaphrase().replace('\n', ' ');
		}
	}

	public List<Image> getImages() {
		return images;
	}

	public void setImages(List<Image> images) {
		this.images = images;
	}

	public List<Comment> getComments() {
		return comments;
	}

	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}
}
