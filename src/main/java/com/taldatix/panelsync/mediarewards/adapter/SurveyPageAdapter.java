/*
 * Turns one survey question page into a flat list of RecyclerView rows and keeps the page's answer
 * objects in step with what the user taps and types. Rows come first from an optional question
 * row, then from each block in order: an optional header row followed by the block's image, video
 * or answer rows. Every position is mapped back to its model objects through getIndexItem, and
 * getItemViewType, onBindViewHolder and the click and text listeners all use that mapping. Video
 * playback state is kept per block in two collections so it outlives holder recycling, and edits
 * are reported through SurveyPageListener.
 */
package com.taldatix.panelsync.mediarewards.adapter;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.model.survey.answer.SurveyCheckAnswer;
import com.taldatix.panelsync.mediarewards.model.survey.answer.SurveyInputAnswer;
import com.taldatix.panelsync.mediarewards.model.survey.answer.SurveyMultilineInputAnswer;
import com.taldatix.panelsync.mediarewards.model.survey.answer.SurveyRadioAnswer;
import com.taldatix.panelsync.mediarewards.model.survey.answer.base.SurveyAnswer;
import com.taldatix.panelsync.mediarewards.model.survey.block.SurveyCheckBlock;
import com.taldatix.panelsync.mediarewards.model.survey.block.SurveyImageBlock;
import com.taldatix.panelsync.mediarewards.model.survey.block.SurveyInputBlock;
import com.taldatix.panelsync.mediarewards.model.survey.block.SurveyMultilineInputBlock;
import com.taldatix.panelsync.mediarewards.model.survey.block.SurveyRadioBlock;
import com.taldatix.panelsync.mediarewards.model.survey.block.SurveyVideoBlock;
import com.taldatix.panelsync.mediarewards.model.survey.block.base.SurveyBlock;
import com.taldatix.panelsync.mediarewards.model.survey.page.SurveyQuestionPage;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Adapter for a single SurveyQuestionPage; the row count and every row's content are derived on
 * demand from the page rather than from a prebuilt list.
 */
public class SurveyPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	/**
	 * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
	 * onBindViewHolder; each maps to one layout and one holder class.
	 */
	private final int VIEW_TYPE_QUESTION = 0;
	private final int VIEW_TYPE_BLOCK_HEADER = 1;
	private final int VIEW_TYPE_IMAGE_ITEM = 2;
	private final int VIEW_TYPE_VIDEO_ITEM = 3;
	private final int VIEW_TYPE_CHECK_ITEM = 4;
	private final int VIEW_TYPE_RADIO_ITEM = 5;
	private final int VIEW_TYPE_INPUT_ITEM = 6;
	private final int VIEW_TYPE_MULTILINE_INPUT_ITEM = 7;
	
	/**
	 * Used for Glide requests, the WindowManager screen-size lookup and building MediaController
	 * instances during binding.
	 */
	private Context context;
	/**
	 * Source of all rows; its question and blocks are read again on every position lookup, so
	 * edits to the page show up on the next bind.
	 */
	private SurveyQuestionPage page;
	/**
	 * Optional callback target; every call site checks it for null, so the adapter works without
	 * one.
	 */
	private SurveyPageListener surveyPageListener;
	/**
	 * Blocks whose video was playing when last seen, keyed by the block object so the state
	 * outlives the holder that showed it; read at bind and prepare time to resume playback.
	 */
	private HashSet<SurveyVideoBlock> isVideoPlaying = new HashSet<>();
	/**
	 * Last playback offset in milliseconds per video block, saved when a video row leaves the
	 * window and removed when the video completes.
	 */
	private HashMap<SurveyVideoBlock, Integer> currentVideoPositions = new HashMap<>();
	
	/**
	 * Callbacks raised from inside the adapter when answers or video state change.
	 */
	public interface SurveyPageListener {
		
		/**
		 * Called after any answer toggle, text edit or video completion, so the host can re-check
		 * whether the page is complete.
		 */
		public void onInputChanged();
		/**
		 * Called only when a video finishes and its block asks to continue automatically.
		 */
		public void onInvokeNextPage();
	}
	
	/**
	 * The listener is not set here; call setSurveyPageListener after construction for callbacks to
	 * fire.
	 */
	public SurveyPageAdapter(Context context, SurveyQuestionPage page) {
		
		this.context = context;
		this.page = page;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
		// Each case inflates its own layout into the parent without attaching it, as RecyclerView
		// requires, and wraps it in the matching holder.
		switch (viewType) {
			
			case VIEW_TYPE_QUESTION: {
				
				View view = LayoutInflater
						.from(parent.getContext())
						.inflate(R.layout.item_survey_question, parent, false);
				
				return new SurveyQuestionViewHolder(view);
			}
			case VIEW_TYPE_BLOCK_HEADER: {
				
				View view = LayoutInflater
						.from(parent.getContext())
						.inflate(R.layout.item_survey_block_header, parent, false);
				
				return new SurveyBlockHeaderViewHolder(view);
			}
			case VIEW_TYPE_IMAGE_ITEM: {
				
				View view = LayoutInflater
						.from(parent.getContext())
						.inflate(R.layout.item_survey_image, parent, false);
				
				return new SurveyImageItemViewHolder(view);
			}
			case VIEW_TYPE_VIDEO_ITEM: {
				
				View view = LayoutInflater
						.from(parent.getContext())
						.inflate(R.layout.item_survey_video, parent, false);
				
				return new SurveyVideoItemViewHolder(view);
			}
			case VIEW_TYPE_CHECK_ITEM: {
				
				View view = LayoutInflater
						.from(parent.getContext())
						.inflate(R.layout.item_survey_check, parent, false);
				
				return new SurveyCheckItemViewHolder(view);
			}
			case VIEW_TYPE_RADIO_ITEM: {
				
				View view = LayoutInflater
						.from(parent.getContext())
						.inflate(R.layout.item_survey_radio, parent, false);
				
				return new SurveyRadioItemViewHolder(view);
			}
			case VIEW_TYPE_INPUT_ITEM: {
				
				View view = LayoutInflater
						.from(parent.getContext())
						.inflate(R.layout.item_survey_input, parent, false);
				
				return new SurveyInputItemViewHolder(view);
			}
			case VIEW_TYPE_MULTILINE_INPUT_ITEM: {
				
				View view = LayoutInflater
						.from(parent.getContext())
						.inflate(R.layout.item_survey_multiline_input, parent, false);
				
				return new SurveyMultilineInputItemViewHolder(view);
			}
		}
		
		// Reached for any code not in the switch, including the -1 that getItemViewType returns
		// for an unrecognised row.
		return null;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		
		// The view type is recomputed from the position, so the cast in each case matches the
		// holder that onCreateViewHolder built for that same type.
		switch (getItemViewType(position)) {
			
			case VIEW_TYPE_QUESTION: {
				this.bindViewHolder((SurveyQuestionViewHolder) holder, position);
				break;
			}
			case VIEW_TYPE_BLOCK_HEADER: {
				this.bindViewHolder((SurveyBlockHeaderViewHolder) holder, position);
				break;
			}
			case VIEW_TYPE_IMAGE_ITEM: {
				this.bindViewHolder((SurveyImageItemViewHolder) holder, position);
				break;
			}
			case VIEW_TYPE_VIDEO_ITEM: {
				this.bindViewHolder((SurveyVideoItemViewHolder) holder, position);
				break;
			}
			case VIEW_TYPE_CHECK_ITEM: {
				this.bindViewHolder((SurveyCheckItemViewHolder) holder, position);
				break;
			}
			case VIEW_TYPE_RADIO_ITEM: {
				this.bindViewHolder((SurveyRadioItemViewHolder) holder, position);
				break;
			}
			case VIEW_TYPE_INPUT_ITEM: {
				this.bindViewHolder((SurveyInputItemViewHolder) holder, position);
				break;
			}
			case VIEW_TYPE_MULTILINE_INPUT_ITEM: {
				this.bindViewHolder((SurveyMultilineInputItemViewHolder) holder, position);
				break;
			}
		}
	}
	
	/**
	 * Fills the optional first row from the page's question, sizing the image to the screen width.
	 */
	private void bindViewHolder(SurveyQuestionViewHolder holder, int position) {
		
		SurveyPageAdapterIndexItem indexItem = this.getIndexItem(position);
		
		if (indexItem != null && indexItem.question != null) {
			
			SurveyQuestionPage.SurveyQuestion question = indexItem.question;
			
			// Holders are recycled, so any pending image load is cancelled and the image hidden
			// before deciding whether this question has one.
			Glide.with(context).clear(holder.imageView);
			holder.imageView.setVisibility(View.GONE);
			
			holder.textViewTitle.setText(question.getTitle());
			holder.textViewSubtitle.setText(question.getSubtitle());
			
			// The image is shown only when it exists and has a non-empty URL; otherwise the row
			// keeps just the title and subtitle.
			if (question.getImage() != null && question.getImage().getUrl() != null && !question.getImage().getUrl().isEmpty()) {
				
				Point size = new Point();
				
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getSize(size);
				
				// The float cast keeps the ratio from being truncated by integer division; for an
				// image 800 wide and 600 high the multiplier is 0.75.
				float heightMultiplier = (float) question.getImage().getHeight() / question.getImage().getWidth();
				// Screen width minus ViewUtils.dpToPx(context, 16) taken twice, times the ratio;
				// if that call gives 48 on a 1080-pixel-wide screen, the width is 984 and the
				// height Math.round(738.0) = 738.
				float height = (size.x - ViewUtils.dpToPx(context, 16) - ViewUtils.dpToPx(context, 16)) * heightMultiplier;
				
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
				layoutParams.height = Math.round(height);
				
				// The height is fixed on the layout params before the load starts, so the row has
				// its final size even while the image is still loading.
				Glide.with(context).load(question.getImage().getUrl()).into(holder.imageView);
				holder.imageView.setLayoutParams(layoutParams);
				
				holder.imageView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Fills a block header row with its title and, when a URL is present, an image scaled with
	 * fitCenter.
	 */
	private void bindViewHolder(SurveyBlockHeaderViewHolder holder, int position) {
		
		SurveyPageAdapterIndexItem indexItem = this.getIndexItem(position);
		
		if (indexItem != null && indexItem.blockHeader != null) {
			
			SurveyBlock.SurveyBlockHeader blockHeader = indexItem.blockHeader;
			
			// Clearing and hiding first stops a recycled holder from showing the previous header's
			// image when this header has none.
			Glide.with(context).clear(holder.imageView);
			holder.imageView.setVisibility(View.GONE);
			
			holder.textViewTitle.setText(blockHeader.getTitle());
			
			if (blockHeader.getImageUrl() != null && !blockHeader.getImageUrl().isEmpty()) {
				
				Glide.with(context)
						.load(blockHeader.getImageUrl())
						.apply(new RequestOptions().fitCenter())
						.into(holder.imageView);
				
				holder.imageView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Fills a standalone image row whose height follows the block's width and height ratio.
	 */
	private void bindViewHolder(SurveyImageItemViewHolder holder, int position) {
		
		SurveyPageAdapterIndexItem indexItem = this.getIndexItem(position);
		
		if (indexItem != null && indexItem.block != null) {
			
			// The cast holds because getItemViewType only returns the image type when the block is
			// a SurveyImageBlock.
			SurveyImageBlock imageBlock = (SurveyImageBlock) indexItem.block;
			
			Glide.with(context).clear(holder.imageView);
			holder.imageView.setVisibility(View.GONE);
			
			if (imageBlock.getImageUrl() != null && !imageBlock.getImageUrl().isEmpty()) {
				
				Point size = new Point();
				
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getSize(size);
				
				float heightMultiplier = (float) imageBlock.getHeight() / imageBlock.getWidth();
				// Unlike the question image, no margin is subtracted: a 1080-pixel screen and a
				// 4:3 block (0.75) give a height of 810.
				float height = size.x * heightMultiplier;
				
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
				layoutParams.height = Math.round(height);
				
				Glide.with(context).load(imageBlock.getImageUrl()).into(holder.imageView);
				holder.imageView.setLayoutParams(layoutParams);
				
				holder.imageView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Binds a video row: preview image, sizing, restoring saved position and play state, and the
	 * listeners that keep isVideoPlaying and currentVideoPositions in step with the player.
	 */
	private void bindViewHolder(SurveyVideoItemViewHolder holder, int position) {
		
		// Both overlays are made visible first and only hidden below when the saved state says the
		// video was started or is playing.
		holder.imageViewPreview.setVisibility(View.VISIBLE);
		holder.imageViewPlayIndicator.setVisibility(View.VISIBLE);
		
		// A recycled holder may still be playing another block's video, so playback is stopped
		// before the new block is bound.
		holder.videoView.stopPlayback();
		holder.videoView.clearAnimation();
		
		SurveyPageAdapterIndexItem indexItem = this.getIndexItem(position);
		
		if (indexItem != null && indexItem.block != null) {
			
			SurveyVideoBlock videoBlock = (SurveyVideoBlock) indexItem.block;
			
			Glide.with(context).clear(holder.imageViewPreview);
			
			if (videoBlock.getPreviewImageUrl() != null && !videoBlock.getPreviewImageUrl().isEmpty()) {
				
				Point size = new Point();
				
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getSize(size);
				
				// The frame holding preview and video is sized like the image rows: screen width
				// times height over width.
				float heightMultiplier = (float) videoBlock.getHeight() / videoBlock.getWidth();
				float height = size.x * heightMultiplier;
				
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.frameLayout.getLayoutParams();
				layoutParams.height = Math.round(height);
				
				Glide.with(context).load(videoBlock.getPreviewImageUrl()).into(holder.imageViewPreview);
				holder.frameLayout.setLayoutParams(layoutParams);
			}
			
			// A saved position means the video was started before, so the preview is hidden and
			// the video surface, which seeks to that point once prepared, is shown.
			if (currentVideoPositions.get(videoBlock) != null) {
				holder.imageViewPreview.setVisibility(View.GONE);
			}
			
			// A block still marked as playing has its play indicator hidden, since playback
			// resumes in onPrepared.
			if (isVideoPlaying.contains(videoBlock)) {
				holder.imageViewPlayIndicator.setVisibility(View.GONE);
			}
			
			if (videoBlock.getVideoUrl() != null && !videoBlock.getVideoUrl().isEmpty()) {
				
				// MATCH_PARENT in both directions, applied to the controller that is anchored to
				// this row's VideoView.
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				
				MediaController mediaController = new MediaController(context);
				mediaController.setAnchorView(holder.videoView);
				mediaController.setLayoutParams(layoutParams);
				
				// Runs once the player has loaded the URI; restores the saved offset and then
				// starts playback for autoplay blocks or blocks that were playing when detached.
				holder.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						
						Integer currentPosition = currentVideoPositions.get(videoBlock);
						
						// Seek failures are ignored so a bad offset still lets the video play from
						// its default position.
						if (currentPosition != null) {
							try {
								holder.videoView.seekTo(currentPosition);
							} catch (Exception e) {
								// Do nothing.
							}
						}
						
						if (videoBlock.isAutoPlay() || isVideoPlaying.contains(videoBlock)) {
							holder.videoView.start();
							holder.imageViewPreview.setVisibility(View.GONE);
							holder.imageViewPlayIndicator.setVisibility(View.GONE);
							// Marking the block as playing here means a later detach and rebind
							// resumes it instead of showing the play indicator.
							isVideoPlaying.add(videoBlock);
						}
					}
				});
				
				// On finishing, the block is marked as played and reported, the player rewinds,
				// both overlays return, and all saved state for the block is dropped so the next
				// bind starts fresh.
				holder.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						
						videoBlock.setPlayed(true);
						
						if (surveyPageListener != null) {
							surveyPageListener.onInputChanged();
						}
						
						// Both the listener and the block's auto-continue flag are required;
						// onInputChanged has already fired before the page is asked to advance.
						if (videoBlock.isAutoContinueOnCompletion() && surveyPageListener != null) {
							surveyPageListener.onInvokeNextPage();
						}
						
						try {
							holder.videoView.seekTo(0);
						} catch (Exception e) {
							// Do nothing.
						}
						
						holder.imageViewPreview.setVisibility(View.VISIBLE);
						holder.imageViewPlayIndicator.setVisibility(View.VISIBLE);
						
						// Removing the saved offset and the playing mark means a rebind shows the
						// preview and does not auto-resume.
						currentVideoPositions.remove(videoBlock);
						isVideoPlaying.remove(videoBlock);
					}
				});
				
				// Returning true reports the error as handled, so VideoView neither shows its
				// default error dialog nor calls the completion listener.
				holder.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						
						return true;
					}
				});
				
				Uri uri = Uri.parse(videoBlock.getVideoUrl());
				
				// The controller is built for every video row but only attached when the block
				// asks for visible controls.
				if (videoBlock.isShowControls()) {
					holder.videoView.setMediaController(mediaController);
				}
				
				// A tap on the frame toggles playback and records the new state in isVideoPlaying;
				// any player exception is swallowed so a tap never crashes the list.
				holder.frameLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						try {
							if (holder.videoView.isPlaying()) {
								holder.videoView.pause();
								// With controls shown the indicator stays hidden on pause; without
								// them it is the only sign that the video is paused.
								if (!videoBlock.isShowControls()) {
									holder.imageViewPlayIndicator.setVisibility(View.VISIBLE);
								}
								isVideoPlaying.remove(videoBlock);
							} else {
								holder.videoView.start();
								holder.imageViewPreview.setVisibility(View.GONE);
								holder.imageViewPlayIndicator.setVisibility(View.GONE);
								isVideoPlaying.add(videoBlock);
							}
						} catch (Exception e) {
							// Do nothing.
						}
					}
				});
				
				// Setting the URI starts asynchronous preparation, which ends in the onPrepared
				// listener set above.
				holder.videoView.setVideoURI(uri);
				holder.videoView.requestFocus();
			}
		}
	}
	
	/**
	 * Binds one checkbox answer row, with an optional image and an optional free-text field that
	 * is only shown and focusable while the answer is checked and allows input.
	 */
	private void bindViewHolder(final SurveyCheckItemViewHolder holder, int position) {
		
		// Reset to the unchecked, no-image, no-input state first so nothing leaks from the answer
		// this holder showed before.
		Glide.with(context).clear(holder.imageView);
		holder.imageView.setVisibility(View.GONE);
		
		holder.linearLayoutInput.setVisibility(View.GONE);
		// Making the field unfocusable keeps the keyboard away from a hidden input.
		holder.editTextInput.setFocusableInTouchMode(false);
		holder.editTextInput.setFocusable(false);
		
		SurveyPageAdapterIndexItem indexItem = this.getIndexItem(position);
		
		if (indexItem != null && indexItem.answer != null) {
			
			SurveyCheckAnswer checkAnswer = (SurveyCheckAnswer) indexItem.answer;
			
			holder.textView.setText(checkAnswer.getTitle());
			holder.checkBox.setChecked(checkAnswer.isChecked());
			
			// The listener looks the answer up by the holder's adapter position at tap time rather
			// than capturing the bound answer, so it acts on whatever answer the holder shows when
			// tapped.
			holder.linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					SurveyPageAdapterIndexItem indexItem = getIndexItem(holder.getAdapterPosition());
					
					if (indexItem != null && indexItem.block != null && indexItem.answer != null) {
						
						SurveyCheckBlock checkBlock = (SurveyCheckBlock) indexItem.block;
						SurveyCheckAnswer checkAnswer = (SurveyCheckAnswer) indexItem.answer;
						
						// Exclusive answers clear the whole block, other answers clear only the
						// exclusive ones. Tapping an already checked exclusive answer clears it in
						// the loop and the toggle then sets it again, so it stays checked.
						if (checkAnswer.isExclusive()) {
							for (SurveyCheckAnswer answer : checkBlock.getAnswers()) {
								answer.setChecked(false);
							}
						} else {
							for (SurveyCheckAnswer answer : checkBlock.getAnswers()) {
								if (answer.isExclusive()) {
									answer.setChecked(false);
								}
							}
						}
						
						// For non-exclusive answers this is a real toggle: checked becomes
						// unchecked and the reverse, with other non-exclusive answers untouched.
						checkAnswer.setChecked(!checkAnswer.isChecked());
						
						holder.linearLayoutInput.setVisibility((checkAnswer.isAllowInput() && checkAnswer.isChecked()) ? View.VISIBLE : View.GONE);
						holder.editTextInput.setFocusableInTouchMode(checkAnswer.isAllowInput() && checkAnswer.isChecked());
						holder.editTextInput.setFocusable(checkAnswer.isAllowInput() && checkAnswer.isChecked());
						
						// Other rows of the same block may have been unchecked above, so every row
						// is rebound to reflect the model.
						notifyDataSetChanged();
					}
					
					// This runs after the if block, so the listener hears about the tap even when
					// no answer was found for the position.
					if (surveyPageListener != null) {
						surveyPageListener.onInputChanged();
					}
				}
			});
			
			// Same visibility rule as in the click handler, applied at bind time so the field
			// matches the stored checked state.
			holder.linearLayoutInput.setVisibility((checkAnswer.isAllowInput() && checkAnswer.isChecked()) ? View.VISIBLE : View.GONE);
			holder.editTextInput.setFocusableInTouchMode(checkAnswer.isAllowInput() && checkAnswer.isChecked());
			holder.editTextInput.setFocusable(checkAnswer.isAllowInput() && checkAnswer.isChecked());
			
			if (checkAnswer.getImageUrl() != null && !checkAnswer.getImageUrl().isEmpty()) {
				
				Glide.with(context)
						.load(checkAnswer.getImageUrl())
						.apply(new RequestOptions().fitCenter())
						.into(holder.imageView);
				
				holder.imageView.setVisibility(View.VISIBLE);
			}
			
			// The stored text is set before this holder's old watcher is removed, so that watcher
			// still sees the new text.
			holder.editTextInput.setText(checkAnswer.getInput());
			
			// The previous watcher is kept in the view tag; removing it before adding a new one
			// keeps watchers from piling up on a recycled EditText.
			if (holder.editTextInput.getTag() != null && holder.editTextInput.getTag() instanceof TextWatcher) {
				holder.editTextInput.removeTextChangedListener((TextWatcher) holder.editTextInput.getTag());
			}
			
			TextWatcher textWatcher = new TextWatcher() {
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// Do nothing.
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Do nothing.
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
					// Like the click handler, the answer is found from the current adapter
					// position, and the text is stored only when an answer and block exist there.
					SurveyPageAdapterIndexItem indexItem = getIndexItem(holder.getAdapterPosition());
					
					if (indexItem != null && indexItem.block != null && indexItem.answer != null) {
						
						SurveyCheckAnswer checkAnswer = (SurveyCheckAnswer) indexItem.answer;
						
						checkAnswer.setInput(s.toString());
						
						if (surveyPageListener != null) {
							surveyPageListener.onInputChanged();
						}
					}
				}
			};
			
			holder.editTextInput.addTextChangedListener(textWatcher);
			holder.editTextInput.setTag(textWatcher);
		}
	}
	
	/**
	 * Binds one radio answer row with the same image and conditional free-text handling as the
	 * checkbox row.
	 */
	private void bindViewHolder(final SurveyRadioItemViewHolder holder, int position) {
		
		Glide.with(context).clear(holder.imageView);
		holder.imageView.setVisibility(View.GONE);
		
		holder.linearLayoutInput.setVisibility(View.GONE);
		holder.editTextInput.setFocusableInTouchMode(false);
		holder.editTextInput.setFocusable(false);
		
		SurveyPageAdapterIndexItem indexItem = this.getIndexItem(position);
		
		if (indexItem != null && indexItem.answer != null) {
			
			SurveyRadioAnswer radioAnswer = (SurveyRadioAnswer) indexItem.answer;
			
			holder.textView.setText(radioAnswer.getTitle());
			holder.radioButton.setChecked(radioAnswer.isChecked());
			
			holder.linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					SurveyPageAdapterIndexItem indexItem = getIndexItem(holder.getAdapterPosition());
					
					if (indexItem != null && indexItem.block != null && indexItem.answer != null) {
						
						SurveyRadioBlock radioBlock = (SurveyRadioBlock) indexItem.block;
						SurveyRadioAnswer radioAnswer = (SurveyRadioAnswer) indexItem.answer;
						
						// Every answer in the block is cleared first, which keeps at most one
						// answer checked.
						for (SurveyRadioAnswer answer : radioBlock.getAnswers()) {
							answer.setChecked(false);
						}
						
						// After the clearing loop the tapped answer is always unchecked, so this
						// toggle always leaves it checked; tapping a selected radio does not
						// deselect it.
						radioAnswer.setChecked(!radioAnswer.isChecked());
						
						holder.linearLayoutInput.setVisibility((radioAnswer.isAllowInput() && radioAnswer.isChecked()) ? View.VISIBLE : View.GONE);
						holder.editTextInput.setFocusableInTouchMode(radioAnswer.isAllowInput() && radioAnswer.isChecked());
						holder.editTextInput.setFocusable(radioAnswer.isAllowInput() && radioAnswer.isChecked());
						
						// Rebinding all rows updates the radio buttons of the answers cleared
						// above.
						notifyDataSetChanged();
					}
					
					if (surveyPageListener != null) {
						surveyPageListener.onInputChanged();
					}
				}
			});
			
			holder.linearLayoutInput.setVisibility((radioAnswer.isAllowInput() && radioAnswer.isChecked()) ? View.VISIBLE : View.GONE);
			holder.editTextInput.setFocusableInTouchMode(radioAnswer.isAllowInput() && radioAnswer.isChecked());
			holder.editTextInput.setFocusable(radioAnswer.isAllowInput() && radioAnswer.isChecked());
			
			if (radioAnswer.getImageUrl() != null && !radioAnswer.getImageUrl().isEmpty()) {
				
				Glide.with(context)
						.load(radioAnswer.getImageUrl())
						.apply(new RequestOptions().fitCenter())
						.into(holder.imageView);
				
				holder.imageView.setVisibility(View.VISIBLE);
			}
			
			// As in the checkbox row, the text is set while the previous watcher is still
			// attached, and that watcher is swapped right after.
			holder.editTextInput.setText(radioAnswer.getInput());
			
			if (holder.editTextInput.getTag() != null && holder.editTextInput.getTag() instanceof TextWatcher) {
				holder.editTextInput.removeTextChangedListener((TextWatcher) holder.editTextInput.getTag());
			}
			
			TextWatcher textWatcher = new TextWatcher() {
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// Do nothing.
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Do nothing.
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
					SurveyPageAdapterIndexItem indexItem = getIndexItem(holder.getAdapterPosition());
					
					if (indexItem != null && indexItem.block != null && indexItem.answer != null) {
						
						SurveyRadioAnswer radioAnswer = (SurveyRadioAnswer) indexItem.answer;
						
						radioAnswer.setInput(s.toString());
						
						if (surveyPageListener != null) {
							surveyPageListener.onInputChanged();
						}
					}
				}
			};
			
			holder.editTextInput.addTextChangedListener(textWatcher);
			holder.editTextInput.setTag(textWatcher);
		}
	}
	
	/**
	 * Binds a single-line input answer, choosing the keyboard from the answer's type and saving
	 * every edit into the answer.
	 */
	private void bindViewHolder(final SurveyInputItemViewHolder holder, int position) {
		
		SurveyPageAdapterIndexItem indexItem = this.getIndexItem(position);
		
		if (indexItem != null && indexItem.answer != null) {
			
			SurveyInputAnswer inputAnswer = (SurveyInputAnswer) indexItem.answer;
			
			holder.editText.setText(inputAnswer.getInput());
			holder.editText.setHint(inputAnswer.getHint());
			// Plain text is set first as the default so a recycled holder never keeps the previous
			// answer's input type; the branches below override it for known types.
			holder.editText.setInputType(InputType.TYPE_CLASS_TEXT);
			
			if (inputAnswer.getType() == SurveyInputAnswer.SurveyInputAnswerType.NAME) {
				holder.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			} else if (inputAnswer.getType() == SurveyInputAnswer.SurveyInputAnswerType.EMAIL) {
				holder.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			} else if (inputAnswer.getType() == SurveyInputAnswer.SurveyInputAnswerType.PHONE_NUMBER) {
				holder.editText.setInputType(InputType.TYPE_CLASS_PHONE);
			} else if (inputAnswer.getType() == SurveyInputAnswer.SurveyInputAnswerType.ZIP_CODE) {
				holder.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			} else if (inputAnswer.getType() == SurveyInputAnswer.SurveyInputAnswerType.POST_CODE) {
				// Post codes combine capital letters with the visible-password variation of the
				// text class.
				holder.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
			
			// The old watcher is removed after setText, so the previous binding's watcher runs
			// once with this answer's stored text.
			if (holder.editText.getTag() != null && holder.editText.getTag() instanceof TextWatcher) {
				holder.editText.removeTextChangedListener((TextWatcher) holder.editText.getTag());
			}
			
			TextWatcher textWatcher = new TextWatcher() {
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// Do nothing.
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Do nothing.
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
					// Writes the text into the answer at the holder's current position, then
					// reports the change.
					SurveyPageAdapterIndexItem indexItem = getIndexItem(holder.getAdapterPosition());
					
					if (indexItem != null && indexItem.answer != null) {
						
						SurveyInputAnswer inputAnswer = (SurveyInputAnswer) indexItem.answer;
						
						inputAnswer.setInput(s.toString());
						
						if (surveyPageListener != null) {
							surveyPageListener.onInputChanged();
						}
					}
				}
			};
			
			holder.editText.addTextChangedListener(textWatcher);
			holder.editText.setTag(textWatcher);
		}
	}
	
	/**
	 * Binds the multi-line input answer: stored text, hint, and a watcher that writes edits back,
	 * using the same tag-swap as the other input rows.
	 */
	private void bindViewHolder(final SurveyMultilineInputItemViewHolder holder, int position) {
		
		SurveyPageAdapterIndexItem indexItem = this.getIndexItem(position);
		
		if (indexItem != null && indexItem.answer != null) {
			
			SurveyMultilineInputAnswer multilineInputAnswer = (SurveyMultilineInputAnswer) indexItem.answer;
			
			holder.editText.setText(multilineInputAnswer.getInput());
			holder.editText.setHint(multilineInputAnswer.getHint());
			
			if (holder.editText.getTag() != null && holder.editText.getTag() instanceof TextWatcher) {
				holder.editText.removeTextChangedListener((TextWatcher) holder.editText.getTag());
			}
			
			TextWatcher textWatcher = new TextWatcher() {
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// Do nothing.
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Do nothing.
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
					SurveyPageAdapterIndexItem indexItem = getIndexItem(holder.getAdapterPosition());
					
					if (indexItem != null && indexItem.answer != null) {
						
						SurveyMultilineInputAnswer multilineInputAnswer = (SurveyMultilineInputAnswer) indexItem.answer;
						
						multilineInputAnswer.setInput(s.toString());
						
						if (surveyPageListener != null) {
							surveyPageListener.onInputChanged();
						}
					}
				}
			};
			
			holder.editText.addTextChangedListener(textWatcher);
			holder.editText.setTag(textWatcher);
		}
	}
	
	/**
	 * Order matters: the question row wins, then a header, then answer rows by answer class, then
	 * image or video blocks by block class.
	 */
	@Override
	public int getItemViewType(int position) {
		
		SurveyPageAdapterIndexItem indexItem = getIndexItem(position);
		
		if (indexItem != null) {
			
			if (indexItem.question != null) {
				return VIEW_TYPE_QUESTION;
			} else if (indexItem.blockHeader != null) {
				return VIEW_TYPE_BLOCK_HEADER;
			} else if (indexItem.answer != null) {
				if (indexItem.answer instanceof SurveyCheckAnswer) {
					return VIEW_TYPE_CHECK_ITEM;
				} else if (indexItem.answer instanceof SurveyRadioAnswer) {
					return VIEW_TYPE_RADIO_ITEM;
				} else if (indexItem.answer instanceof SurveyInputAnswer) {
					return VIEW_TYPE_INPUT_ITEM;
				} else if (indexItem.answer instanceof SurveyMultilineInputAnswer) {
					return VIEW_TYPE_MULTILINE_INPUT_ITEM;
				}
			} else if (indexItem.block != null) {
				if (indexItem.block instanceof SurveyImageBlock) {
					return VIEW_TYPE_IMAGE_ITEM;
				} else if (indexItem.block instanceof SurveyVideoBlock) {
					return VIEW_TYPE_VIDEO_ITEM;
				}
			}
		}
		
		// Returned for a missing position, a row with no recognised answer or block class, or an
		// index item with nothing set.
		return -1;
	}
	
	/**
	 * Maps an adapter position to its model objects. The question row counts only when the
	 * question has a title, subtitle or image; then it takes position 0 and every block row is
	 * shifted down by one.
	 */
	private SurveyPageAdapterIndexItem getIndexItem(int position) {
		
		// Must stay the same test as in getItemCount, or positions and count would disagree by
		// one.
		if (page.getQuestion() != null && (page.getQuestion().getTitle() != null || page.getQuestion().getSubtitle() != null || page.getQuestion().getImage() != null)) {
			if (position == 0) {
				// The question row has no block or answer, so every block and answer index is -1.
				return new SurveyPageAdapterIndexItem(position, -1, -1, -1, -1, -1, -1, page.getQuestion(), null, null, null);
			} else {
				return getAbsoluteIndexItem(position - 1);
			}
		} else {
			return getAbsoluteIndexItem(position);
		}
	}
	
	/**
	 * Walks the blocks, adding each block's row count to initialRow until the one containing
	 * searchPosition is found. With a 3-row block that has a header and a 2-row block without one,
	 * position 4 skips the first (4 is not below 3), lands in the second (4 is below 5) and
	 * resolves to its answer 1.
	 */
	private SurveyPageAdapterIndexItem getAbsoluteIndexItem(int searchPosition) {
		
		if (page.getBlocks() != null) {
			
			int initialRow = 0;
			
			// blockIndex always equals index here; both step once per block.
			for (int index = 0, blockIndex = 0; index < page.getBlocks().size(); index++) {
				
				SurveyBlock block = page.getBlocks().get(index);
				
				// Rows of a block are searchPosition values from initialRow up to initialRow plus
				// getNumberOfRows, exclusive.
				if (searchPosition < (block.getNumberOfRows() + initialRow)) {
					// A header counts only with a title or image URL; it then owns the block's
					// first row.
					if (block.getHeader() != null && (block.getHeader().getTitle() != null || block.getHeader().getImageUrl() != null)) {
						if (searchPosition == initialRow) {
							return new SurveyPageAdapterIndexItem(searchPosition, blockIndex, page.getBlocks().size(), 0, block.getNumberOfRows(), -1, -1, null, block, block.getHeader(), null);
						} else {
							// The header takes one row, so answers start one row later: the row
							// after the header maps to answer 0 and the answer count is one less
							// than the row count.
							return getAbsoluteIndexItem(searchPosition, initialRow, block, blockIndex, searchPosition - initialRow, searchPosition - initialRow - 1, block.getNumberOfRows() - 1);
						}
					} else {
						// Without a header the offset within the block is the answer index
						// directly.
						return getAbsoluteIndexItem(searchPosition, initialRow, block, blockIndex, searchPosition - initialRow, searchPosition - initialRow, block.getNumberOfRows());
					}
				}
				
				blockIndex++;
				initialRow += block.getNumberOfRows();
			}
		}
		
		return null;
	}
	
	/**
	 * Builds the index item for a non-header row once the block is known; answerOffset picks the
	 * answer in the block's list.
	 */
	private SurveyPageAdapterIndexItem getAbsoluteIndexItem(int rowPosition, int blockRowPosition, SurveyBlock block, int blockIndex, int itemIndex, int answerOffset, int answerCount) {
		
		// Image and video blocks carry no answers, so answer index and count are -1 and only the
		// block is set.
		if (block instanceof SurveyImageBlock || block instanceof SurveyVideoBlock) {
			return new SurveyPageAdapterIndexItem(rowPosition, blockIndex, page.getBlocks().size(), itemIndex, block.getNumberOfRows(), -1, -1, null, block, null, null);
		} else if (block instanceof SurveyCheckBlock) {
			return new SurveyPageAdapterIndexItem(rowPosition, blockIndex, page.getBlocks().size(), itemIndex, block.getNumberOfRows(), answerOffset, answerCount, null, block, null, ((SurveyCheckBlock) block).getAnswers().get(answerOffset));
		} else if (block instanceof SurveyRadioBlock) {
			return new SurveyPageAdapterIndexItem(rowPosition, blockIndex, page.getBlocks().size(), itemIndex, block.getNumberOfRows(), answerOffset, answerCount, null, block, null, ((SurveyRadioBlock) block).getAnswers().get(answerOffset));
		} else if (block instanceof SurveyInputBlock) {
			return new SurveyPageAdapterIndexItem(rowPosition, blockIndex, page.getBlocks().size(), itemIndex, block.getNumberOfRows(), answerOffset, answerCount, null, block, null, ((SurveyInputBlock) block).getAnswers().get(answerOffset));
		} else if (block instanceof SurveyMultilineInputBlock) {
			// A multi-line input block holds a single answer, so answerOffset is not used to
			// choose it.
			return new SurveyPageAdapterIndexItem(rowPosition, blockIndex, page.getBlocks().size(), itemIndex, block.getNumberOfRows(), answerOffset, answerCount, null, block, null, ((SurveyMultilineInputBlock) block).getAnswer());
		}
		
		// Returned for any block class not handled above, which getItemViewType then reports as
		// -1.
		return null;
	}
	
	/**
	 * Total rows: one for a question with content plus the sum of getNumberOfRows over all blocks;
	 * a null page or null block list adds nothing.
	 */
	@Override
	public int getItemCount() {
		
		int total = 0;
		
		if (page != null && page.getQuestion() != null && (page.getQuestion().getTitle() != null || page.getQuestion().getSubtitle() != null || page.getQuestion().getImage() != null)) {
			total++;
		}
		
		if (page != null) {
			if (page.getBlocks() != null) {
				for (SurveyBlock block : page.getBlocks()) {
					total += block.getNumberOfRows();
				}
			}
		}
		
		return total;
	}
	
	/**
	 * Saves the state of a video row leaving the screen so a later bind can resume it, then stops
	 * the player to release it.
	 */
	@Override
	public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
		
		super.onViewDetachedFromWindow(holder);
		
		if (holder instanceof SurveyVideoItemViewHolder) {
			
			SurveyVideoItemViewHolder videoItemViewHolder = (SurveyVideoItemViewHolder) holder;
			// The holder's adapter position is used to find the block whose state is being saved.
			SurveyPageAdapterIndexItem indexItem = this.getIndexItem(videoItemViewHolder.getAdapterPosition());
			
			if (indexItem != null && indexItem.block != null) {
				
				SurveyVideoBlock videoBlock = (SurveyVideoBlock) indexItem.block;
				
				if (videoItemViewHolder.imageViewPreview != null) {
					// Overlays are restored here so the holder starts from the idle look if it is
					// reused before the next bind resets it.
					videoItemViewHolder.imageViewPreview.setVisibility(View.VISIBLE);
				}
				
				if (videoItemViewHolder.imageViewPlayIndicator != null) {
					videoItemViewHolder.imageViewPlayIndicator.setVisibility(View.VISIBLE);
				}
				
				if (videoItemViewHolder.videoView != null) {
					// Only a positive offset is saved, so a video that never started gets no entry
					// and its next bind keeps the preview visible.
					if (videoItemViewHolder.videoView.getCurrentPosition() > 0) {
						currentVideoPositions.put(videoBlock, videoItemViewHolder.videoView.getCurrentPosition());
					}
					// Stopping after reading the position matters: the offset would be lost once
					// playback stops.
					videoItemViewHolder.videoView.stopPlayback();
					videoItemViewHolder.videoView.clearAnimation();
				}
			}
		}
	}
	
	public SurveyPageListener getSurveyPageListener() {
		return surveyPageListener;
	}
	
	/**
	 * Replaces any earlier listener; passing null turns callbacks off, since every call site
	 * checks for null.
	 */
	public void setSurveyPageListener(SurveyPageListener surveyPageListener) {
		this.surveyPageListener = surveyPageListener;
	}
	
	/**
	 * Holder for the question row: title, subtitle and an image hidden unless the question has
	 * one.
	 */
	private class SurveyQuestionViewHolder extends RecyclerView.ViewHolder {
		
		TextView textViewTitle;
		TextView textViewSubtitle;
		
		ImageView imageView;
		
		SurveyQuestionViewHolder(View view) {
			super(view);
			textViewTitle = view.findViewById(R.id.text_view_survey_question_title);
			textViewSubtitle = view.findViewById(R.id.text_view_survey_question_subtitle);
			imageView = view.findViewById(R.id.image_view_survey_question);
		}
	}
	
	private class SurveyBlockHeaderViewHolder extends RecyclerView.ViewHolder {
		
		ImageView imageView;
		TextView textViewTitle;
		
		SurveyBlockHeaderViewHolder(View view) {
			super(view);
			imageView = view.findViewById(R.id.image_view_block_header);
			textViewTitle = view.findViewById(R.id.text_view_block_header_title);
		}
	}
	
	private class SurveyImageItemViewHolder extends RecyclerView.ViewHolder {
		
		ImageView imageView;
		
		SurveyImageItemViewHolder(View view) {
			super(view);
			imageView = view.findViewById(R.id.image_view_image);
		}
	}
	
	/**
	 * Holder for video rows: the frame takes the tap and is resized, with the preview image, the
	 * VideoView and the play indicator inside it.
	 */
	private class SurveyVideoItemViewHolder extends RecyclerView.ViewHolder {
		
		FrameLayout frameLayout;
		ImageView imageViewPreview;
		VideoView videoView;
		ImageView imageViewPlayIndicator;
		
		SurveyVideoItemViewHolder(View view) {
			super(view);
			frameLayout = view.findViewById(R.id.frame_layout_survey_video);
			imageViewPreview = view.findViewById(R.id.image_view_preview_image);
			videoView = view.findViewById(R.id.video_view_survey);
			imageViewPlayIndicator = view.findViewById(R.id.image_view_play_indicator);
		}
	}
	
	/**
	 * Holder for checkbox answers; the outer LinearLayout takes the tap and the input LinearLayout
	 * wraps the optional free-text field.
	 */
	private class SurveyCheckItemViewHolder extends RecyclerView.ViewHolder {
		
		LinearLayout linearLayout;
		CheckBox checkBox;
		
		ImageView imageView;
		TextView textView;
		
		LinearLayout linearLayoutInput;
		EditText editTextInput;
		
		SurveyCheckItemViewHolder(View view) {
			super(view);
			linearLayout = view.findViewById(R.id.linear_layout_survey_check);
			checkBox = view.findViewById(R.id.check_box_survey_check);
			imageView = view.findViewById(R.id.image_view_check);
			textView = view.findViewById(R.id.text_view_check);
			linearLayoutInput = view.findViewById(R.id.linear_layout_survey_check_input);
			editTextInput = view.findViewById(R.id.edit_text_survey_check_input);
		}
	}
	
	private class SurveyRadioItemViewHolder extends RecyclerView.ViewHolder {
		
		LinearLayout linearLayout;
		RadioButton radioButton;
		
		ImageView imageView;
		TextView textView;
		
		LinearLayout linearLayoutInput;
		EditText editTextInput;
		
		SurveyRadioItemViewHolder(View view) {
			super(view);
			linearLayout = view.findViewById(R.id.linear_layout_survey_radio);
			radioButton = view.findViewById(R.id.radio_button_survey_radio);
			imageView = view.findViewById(R.id.image_view_radio);
			textView = view.findViewById(R.id.text_view_radio);
			linearLayoutInput = view.findViewById(R.id.linear_layout_survey_radio_input);
			editTextInput = view.findViewById(R.id.edit_text_survey_radio_input);
		}
	}
	
	private class SurveyInputItemViewHolder extends RecyclerView.ViewHolder {
		
		EditText editText;
		
		SurveyInputItemViewHolder(View view) {
			super(view);
			editText = view.findViewById(R.id.edit_text_survey_input);
		}
	}
	
	/**
	 * Looks up the same view id as the single-line holder; the inflated layout decides how the
	 * field behaves.
	 */
	private class SurveyMultilineInputItemViewHolder extends RecyclerView.ViewHolder {
		
		EditText editText;
		
		SurveyMultilineInputItemViewHolder(View view) {
			super(view);
			editText = view.findViewById(R.id.edit_text_survey_input);
		}
	}
	
	/**
	 * Result of resolving one adapter position: which block and answer it belongs to and which
	 * model object the row shows. Exactly one of question, blockHeader, or an answer or image or
	 * video block decides the row type.
	 */
	private class SurveyPageAdapterIndexItem {
		
		/**
		 * The position the lookup resolved, after the question-row shift.
		 */
		int index;
		int blockIndex;
		int blockCount;
		/**
		 * Offset of the row within its block, counting the header row when there is one; itemCount
		 * is the block's total row count.
		 */
		int itemIndex;
		int itemCount;
		/**
		 * Index into the block's answer list and the number of answer rows; -1 for question,
		 * header, image and video rows.
		 */
		int answerIndex;
		int answerCount;
		
		SurveyQuestionPage.SurveyQuestion question;
		SurveyBlock block;
		SurveyBlock.SurveyBlockHeader blockHeader;
		SurveyAnswer answer;
		
		public SurveyPageAdapterIndexItem(int index, int blockIndex, int blockCount, int itemIndex, int itemCount, int answerIndex, int answerCount, SurveyQuestionPage.SurveyQuestion question, SurveyBlock block, SurveyBlock.SurveyBlockHeader blockHeader, SurveyAnswer answer) {
			this.index = index;
			this.blockIndex = blockIndex;
			this.blockCount = blockCount;
			this.itemIndex = itemIndex;
			this.itemCount = itemCount;
			this.answerIndex = answerIndex;
			this.answerCount = answerCount;
			this.question = question;
			this.block = block;
			this.blockHeader = blockHeader;
			this.answer = answer;
		}
	}
}
