/*
 * Lets the user pick an image, describe it in English and upload it for a word, as a page inside a
 * host implementing UploadImageFragmentContainer. Image and word picking leave through
 * startActivityForResult and return in onActivityResult, which fills imageFile, imageSize and
 * word. upload then checks the description, image, word and login in turn before passing the
 * cached file to Word.uploadImage. The host supplies the services, the login flow and the current
 * word; without a host word, the word the user picks is kept in this fragment. One weakly held
 * listener dispatches all clicks, and the UI helpers return quietly once the view is gone.
 */
package com.synotix.lafdict.ui.word;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.Profile;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.exceptions.LafdictRemoteException;
import com.synotix.lafdict.services.models.Image;
import com.synotix.lafdict.services.models.Word;
import com.synotix.lafdict.ui.large.LargeImageActivity;
import com.synotix.lafdict.ui.large.SimpleLargeImageActivity;
import com.synotix.lafdict.ui.search.SelectWordActivity;
import com.brilefen.utils.BitmapUtils;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.IoUtils;
import com.brilefen.utils.Size;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

public class UploadImageFragment extends Fragment {
    /**
     * Upper bound in bytes on the picked file, 16 * 1024 * 1024 = 16,777,216. checkImage rejects
     * anything larger, so a file of exactly that size passes.
     */
    private static final long maxImageSize = 16 * 1024 * 1024;
    private static final Logger logger = Logger.getLogger(UploadImageFragment.class.getName());
    /**
     * Name of the signed-in user, read in onStart and passed to the large-image viewer; it stays
     * null when nobody has been logged in at any start.
     */
    private String nickname;
    /**
     * Word chosen through SelectWordActivity when the host has none. upload uses it only after
     * container.getWord() returns null, while showLarge prefers it over the host's word.
     */
    private Word word;
    /**
     * Copy of the picked image in the app cache, assigned in onActivityResult in the same step as
     * imageSize. It is null until a pick succeeds and is reset to null when a later copy fails.
     */
    private File imageFile;
    private Size imageSize;
    /**
     * Request codes that tell the two startActivityForResult flows apart in onActivityResult.
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    private static final int RESULT_SELECT_WORD = 2;

    /**
     * Allows only ASCII digits, letters, the listed punctuation and the plain space. Tabs, line
     * breaks and any non-ASCII character, such as 'é' or Chinese text, are rejected. The array is
     * rebuilt on every call, so a description of n characters scans it up to n times.
     */
    private static boolean isValidChar(char ch) {
        char[] validChars = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ`~!@#$%^&*()_+-=|\\,<.>/? ;:'\"[]{}".toCharArray();
        for (char c : validChars) {
            if (c == ch) {
                return true;
            }
        }
        return false;
    }

    // Returns up to five characters that are not allowed in an English description, or an empty string.
    private static String checkDescriptionAsEnglish(String description) {
        // Keeps rejected characters in the order met, repeats included, so "ééé" yields "ééé" and
        // "café 你好" yields "é你好"; the scan stops once five are collected.
        List<Character> list = new ArrayList<>(5);
        char[] chars = description.toCharArray();
        for (char c : chars) {
            if (!isValidChar(c)) {
                list.add(c);
                if (list.size() >= 5) {
                    break;
                }
            }
        }
        // Copies the boxed list into a char array for String.valueOf. An empty list gives an empty
        // string, which upload treats as a pass.
        char[] array = new char[list.size()];
        for (int i = 0; i < list.size(); ++i) {
            array[i] = list.get(i);
        }
        return String.valueOf(array);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only click handlers are wired here. Text, hints and visibility depend on the host and
        // are set in onStart, which runs after the view exists.
        View view = inflater.inflate(R.layout.fragment_upload_image, container, false);

        ImageView btnBack = view.findViewById(R.id.btnBack);
        ImageView imgUploading = view.findViewById(R.id.imgUploading);
        ImageView imgPlaceholder = view.findViewById(R.id.imgPlaceholder);
        Button btnSelectImage = view.findViewById(R.id.btnSelectImage);
        Button btnUpload = view.findViewById(R.id.btnUpload);
        EditText txtWordText = view.findViewById(R.id.txtWordText);
        MyOnClickListener myOnClickListener = new MyOnClickListener(this);
        btnBack.setOnClickListener(myOnClickListener);
        imgUploading.setOnClickListener(myOnClickListener);
        imgPlaceholder.setOnClickListener(myOnClickListener);
        btnSelectImage.setOnClickListener(myOnClickListener);
        btnUpload.setOnClickListener(myOnClickListener);
        txtWordText.setOnClickListener(myOnClickListener);
        return view;
    }

    /**
     * Holds the fragment through a WeakReference, so the listener alone does not keep the fragment
     * reachable, and maps each view id to one action. Both the placeholder image and the select
     * button open the picker.
     */
    private static class MyOnClickListener implements View.OnClickListener {
        private final WeakReference<UploadImageFragment> self;

        private MyOnClickListener(UploadImageFragment self) {
            this.self = new WeakReference<>(self);
        }

        @Override
        public void onClick(View view) {
            // A cleared reference means the fragment has been collected, so the click is dropped.
            if (self.get() == null) {
                return;
            }
            switch (view.getId()) {
                case R.id.btnBack:
                    self.get().showWordPage();
                    break;
                case R.id.imgPlaceholder:
                case R.id.btnSelectImage:
                    self.get().selectImage();
                    break;
                case R.id.txtWordText:
                    self.get().selectWord();
                    break;
                case R.id.imgUploading:
                    self.get().showLarge();
                    break;
                case R.id.btnUpload:
                    self.get().upload();
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the fragment starts, which can include returning from the picker or the
        // word selector, so the message line is cleared and the host's word is read again.
        FragmentActivity activity = getActivity();
        View view = getView();
        if (activity == null || view == null) {
            logger.warning("activity/root is null.");
            return;
        }
        if (activity instanceof UploadImageFragmentContainer) {
            UploadImageFragmentContainer container = (UploadImageFragmentContainer) activity;
            LafdictServices services = container.getLafdictServices();
            Profile profile = services.getMyProfile();
            // Without a profile the nickname keeps its earlier value, which is null on a first
            // start.
            if (profile != null) {
                nickname = profile.getNickname();
            } else {
                logger.warning("user is not login.");
            }

            showMessage("");
            TextView lblWordText = view.findViewById(R.id.lblWordText);
            EditText txtDescription = view.findViewById(R.id.txtDescription);
            EditText txtWordText = view.findViewById(R.id.txtWordText);

            Word currentWord = container.getWord();
            // With a host word, the word entry is hidden and the hint names that word. Without
            // one, the user must pick a word by clicking txtWordText, which opens
            // SelectWordActivity. While WordActivity still holds its placeholder, the named word
            // is the placeholder's text.
            if (currentWord != null) {
                lblWordText.setVisibility(View.GONE);
                txtWordText.setVisibility(View.GONE);
                txtDescription.setHint("用英文说点什么。请包含当前单词: \"" + container.getWord().getText() + "\"");
            } else {
                txtDescription.setHint("用英文说点什么。请包含当前单词。");
            }
        }
    }

    private void showLarge() {
        // Nothing to enlarge until an image has been picked; imageSize is assigned in the same
        // step as imageFile.
        if (imageFile == null) {
            return;
        }
        FragmentActivity activity = getActivity();
        View view = getView();
        if (activity == null || view == null) {
            return;
        }
        Word word = this.word;
        // The fragment's own picked word wins; otherwise the host's word is used, which may still
        // be null.
        if (word == null) {
            if (activity instanceof UploadImageFragmentContainer) {
                UploadImageFragmentContainer container = (UploadImageFragmentContainer) activity;
                word = container.getWord();
            } else {
                return;
            }
        }
        String description = ((EditText) view.findViewById(R.id.txtDescription)).getText().toString().trim();
        // LargeImageActivity.browseContinuously chooses the viewer. Both viewers get the same
        // arguments: the local file path, the trimmed description, the nickname and the full-size
        // pixel dimensions.
        if (LargeImageActivity.browseContinuously(activity)) {
            LargeImageActivity.show(activity, word, imageFile.getPath(), description,
                    nickname, imageSize.getWidth(), imageSize.getHeight());
        } else {
            SimpleLargeImageActivity.show(activity, word, imageFile.getPath(), description,
                    nickname, imageSize.getWidth(), imageSize.getHeight());
        }
    }

    /**
     * The checks run in a fixed order, and the first failure shows its message and stops:
     * non-empty description, allowed characters only, description contains the word, image picked,
     * image passes checkImage, a word resolved, user logged in. Only then is the cached file sent.
     * When the user is not logged in, a successful login calls upload again, so every check reruns
     * on the inputs as they are then.
     */
    private void upload() {
        View view = getView();
        FragmentActivity activity = getActivity();
        if (view == null || !(activity instanceof UploadImageFragmentContainer)) {
            return;
        }
        UploadImageFragmentContainer container = (UploadImageFragmentContainer) activity;
        EditText txtDescription = view.findViewById(R.id.txtDescription);
        String description = txtDescription.getText().toString().trim();
        if (IoUtils.isEmpty(description)) {
            showMessage("请描述图片。");
            return;
        }
        showMessage("");
        String checkResult = checkDescriptionAsEnglish(description);
        if (!IoUtils.isEmpty(checkResult)) {
            showMessage("请使用英文描述图片，包含不合适的字符: “" + checkResult + "”");
            return;
        }
        String wordText;
        // The host's word text takes priority. The typed field is read only when the host has
        // none, and setWord fills that field with the picked word.
        if (IoUtils.isEmpty(container.getWordText())) {
            EditText txtWordText = view.findViewById(R.id.txtWordText);
            wordText = txtWordText.getText().toString();
        } else {
            wordText = container.getWordText();
        }
        if (!IoUtils.isEmpty(wordText) && !description.toLowerCase().contains(wordText.toLowerCase())) {
            showMessage("描述图片时，请包含当前单词:" + wordText);
            return;
        }
        showMessage("");
        if (imageFile == null) {
            showMessage("请选择图片。");
            return;
        }
        if (!checkImage()) {
            return;
        }
        // Host word first, then the picked one, which is the reverse of showLarge's order.
        Word word = container.getWord();
        if (word == null) {
            word = this.word;
        }
        if (word == null) {
            showMessage("请选择一个单词。");
            return;
        }
        LafdictServices services = container.getLafdictServices();
        if (!services.isLogin()) {
            showMessage("请先登录。");
            // The callback receives the fragment as an argument rather than capturing this, as do
            // the upload callbacks below.
            container.showLogin().done(this,
                    (uploadImageFragment, profile) -> uploadImageFragment.upload());
            return;
        }
        showMessage("正在上传。。。");
        Deferred<Image, LafdictException> deferred = word.uploadImage(imageFile, description);
        // The button is disabled and the progress bar shown as soon as the request starts, so
        // further taps do nothing while it is pending. The always callback restores both whether
        // the upload succeeds or fails.
        enableUploading(false);
        showLoading();
        // On success, the message line and a toast report it, and the pager goes back to the word
        // page.
        deferred.done(this, (uploadImageFragment) -> uploadImageFragment.reportSuccess());
        deferred.done(this, uploadImageFragment -> uploadImageFragment.showWordPage());
        deferred.fail(this, (uploadImageFragment, e) -> uploadImageFragment.reportError(e));
        deferred.always(this, uploadImageFragment -> {
            uploadImageFragment.enableUploading(true);
            uploadImageFragment.hideLoading();
        });
    }

    /**
     * Remote errors show the server's own message text, network errors ask for a retry, and any
     * other exception gets a generic unknown-error message.
     */
    private void reportError(LafdictException e) {
        if (e instanceof LafdictRemoteException) {
            String remoteMessage = ((LafdictRemoteException) e).getRemoteMessage();
            showMessage(remoteMessage);
        } else if (e instanceof LafdictNetworkException) {
            showMessage("上传失败。请重试。");
        } else {
            showMessage("发生未知错误。请重试。");
        }
    }

    private void reportSuccess() {
        // The toast stays on screen after the pager moves to the word page, where this page's
        // message label is no longer visible.
        showMessage("上传成功。");
        Toast.makeText(getContext(), "上传成功。", Toast.LENGTH_SHORT).show();
    }

    /**
     * An empty string clears the line. upload and onStart call it with one to remove an older
     * error before new checks run.
     */
    private void showMessage(String message) {
        View view = getView();
        if (view == null) {
            return;
        }
        TextView lblMessage = view.findViewById(R.id.lblMessage);
        lblMessage.setText(message);
    }

    private void enableUploading(boolean enabled) {
        View view = getView();
        if (view == null) {
            return;
        }
        Button btnUpload = view.findViewById(R.id.btnUpload);
        btnUpload.setEnabled(enabled);
    }

    private void showLoading() {
        View view = getView();
        if (view == null) {
            return;
        }
        ProgressBar progressBar = view.findViewById(R.id.progressLoading);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        View view = getView();
        if (view == null) {
            return;
        }
        ProgressBar progressBar = view.findViewById(R.id.progressLoading);
        progressBar.setVisibility(View.GONE);
    }

    private void showWordPage() {
        FragmentActivity activity = getActivity();
        if (activity instanceof UploadImageFragmentContainer) {
            UploadImageFragmentContainer container = (UploadImageFragmentContainer) activity;
            container.showWordPage();
        }
    }

    public void selectImage() {
        // Asks any app that can open image content. The chosen Uri comes back in onActivityResult
        // under RESULT_LOAD_IMAGE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "上传图片"), RESULT_LOAD_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        View view = getView();
        Context context = getContext();
        if (view == null || context == null) {
            return;
        }
        // Cancelled picks, results without data and unrecognised request codes are ignored,
        // leaving earlier selections in place.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            if (selectedImage == null) {
                return;
            }
            // The content Uri is copied into a cache file so that the size checks, preview and
            // upload can all work from a plain path. A null result means the content could not be
            // read, and it replaces any image picked before.
            imageFile = BitmapUtils.saveFileIntoCache(context, selectedImage);
            if (imageFile == null) {
                showMessage("无法读取文件。请使用照片管理程序选择图像。");

            } else {
                imageSize = BitmapUtils.readBitmapSize(imageFile.getPath());
                ImageView imgUploading = view.findViewById(R.id.imgUploading);
                ImageView imgPlaceholder = view.findViewById(R.id.imgPlaceholder);
                View imgPlaceholderBackground = view.findViewById(R.id.imgPlaceholderBackground);
                // Decodes a bitmap for the on-screen preview with the bounds 500 and 1000; the
                // checks and the upload use the file itself.
                Bitmap bitmap = BitmapUtils.readBitmap(imageFile.getPath(), 500, 1000);
                imgUploading.setImageBitmap(bitmap);
                imgPlaceholder.setVisibility(View.GONE);
                imgPlaceholderBackground.setVisibility(View.GONE);
                updateInformation();
                // A pick that fails checkImage stays selected with that check's message showing,
                // and upload refuses it until another image is picked.
                if (checkImage()) {
                    showMessage("图片检查通过。填写描述后即上传。");
                }
            }
        } else if (requestCode == RESULT_SELECT_WORD && resultCode == Activity.RESULT_OK && data != null) {
            // The returned text is only a key. The full Word is loaded from the services and
            // handed to setWord when the load completes.
            String wordText = data.getStringExtra(SelectWordActivity.WORD_TEXT_ARG);
            if (IoUtils.isEmpty(wordText)) {
                return;
            }

            FragmentActivity activity = getActivity();
            if (activity instanceof UploadImageFragmentContainer) {
                UploadImageFragmentContainer container = (UploadImageFragmentContainer) activity;
                container.getLafdictServices().loadWord(wordText, false)
                        .done(this, (uploadImageFragment, word) -> uploadImageFragment.setWord(word));
            }
        }
    }

    /**
     * Stores the word before checking the view, so a word loaded after the view is destroyed still
     * counts for upload and showLarge.
     */
    private void setWord(Word word) {
        this.word = word;
        View view = getView();
        if (view == null) {
            return;
        }
        EditText txtWordText = view.findViewById(R.id.txtWordText);
        EditText txtDescription = view.findViewById(R.id.txtDescription);
        txtWordText.setText(word.getText());
        txtDescription.setHint("用英文说点什么。请包含当前单词: \"" + word.getText() + "\".");
    }

    /**
     * Fills the two labels with the pixel dimensions and with a human-readable file size from
     * Formatter.formatFileSize, shown in units such as kB or MB.
     */
    private void updateInformation() {
        Context context = getContext();
        View view = getView();
        if (view == null || context == null) {
            return;
        }
        File file = imageFile;
        if (file == null) {
            return;
        }
        String fileSize;
        if (file.length() < 0) {
            fileSize = "未知";
        } else {
            fileSize = Formatter.formatFileSize(getContext(), imageFile.length());
        }
        TextView lblImageSize = view.findViewById(R.id.lblImageSize);
        TextView lblFileSize = view.findViewById(R.id.lblFileSize);
        String imageSizeText = String.format(Locale.getDefault(), "图片尺寸: %dx%d",
                imageSize.getWidth(), imageSize.getHeight());
        String fileSizeText = "容量: " + fileSize;
        lblImageSize.setText(imageSizeText);
        lblFileSize.setText(fileSizeText);
    }

    /**
     * Returns false with a message for a missing image, for a file over 16,777,216 bytes, or for
     * an image more than twice as tall as it is wide. For example, 1000x2000 passes and 1000x2001
     * fails; wide images have no limit. imageSize is read without a null check, relying on it
     * being set alongside imageFile.
     */
    private boolean checkImage() {
        if (imageFile == null) {
            showMessage("请选择图片。");
            return false;
        }
        if (imageFile.length() > maxImageSize) {
            showMessage("图片文件不能超过16M大小。");
            return false;
        }
        if (imageSize.getHeight() > imageSize.getWidth() * 2) {
            showMessage(String.format(Locale.getDefault(), "图片尺寸(%dx%d)太高。",
                    imageSize.getWidth(), imageSize.getHeight()));
            return false;
        }
        return true;
    }

    /**
     * Opens SelectWordActivity; the text it returns arrives in onActivityResult under
     * RESULT_SELECT_WORD.
     */
    private void selectWord() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, SelectWordActivity.class);
        startActivityForResult(intent, RESULT_SELECT_WORD);
    }
}
