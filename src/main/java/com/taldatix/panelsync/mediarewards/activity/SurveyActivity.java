/*
 * Runs one survey as a stack of fragments in R.id.container. loadSurvey asks the runtime for
 * survey 1, parses its script, restores saved answers when resume is allowed, and pushes a
 * fragment for each page up to and including the first incomplete one. The current page is always
 * found from the container fragment's "pageId" argument, so the fragment back stack is the
 * navigation state. The public validateAndUpdateProgress and goToNextPage refresh the Next button
 * and progress bar and advance a page. Answers are written to shared preferences as "key=value"
 * strings after each advance and when the user closes with saving.
 */
package com.taldatix.panelsync.mediarewards.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.application.MRConfiguration;
import com.taldatix.panelsync.mediarewards.application.MediaRewardsApplication;
import com.taldatix.panelsync.mediarewards.fragment.SurveyFinishFragment;
import com.taldatix.panelsync.mediarewards.fragment.SurveyPageFragment;
import com.taldatix.panelsync.mediarewards.model.survey.Survey;
import com.taldatix.panelsync.mediarewards.model.survey.page.SurveyFinishPage;
import com.taldatix.panelsync.mediarewards.model.survey.page.SurveyQuestionPage;
import com.taldatix.panelsync.mediarewards.model.survey.page.base.SurveyPage;
import com.taldatix.panelsync.mediarewards.util.AppUtils;
import com.taldatix.panelsync.mediarewards.util.TypefaceSpan;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;
import com.taldatix.panelsync.message.SurveyReadMessage;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.quanodor.appkit.AppKitRuntime;

/**
 * Activity for the survey feature in the application and renders the
 * survey pages for the specified survey using fragments.
 */
public class SurveyActivity extends AppCompatActivity
{
    /**
     * Set in onCreate. Used by loadSurvey and by updateProgress to read the configuration.
     */
    private AppKitRuntime runtime;

    /**
     * Stays null until the read callback parses the survey script.
     */
    private Survey survey;

    private ProgressBar progressBar;
    private TextView textViewProgress;
    private Button buttonNext;

    /**
     * Records whether the current page may advance. The button is only dimmed, never disabled,
     * when this is false, so taps on an incomplete page still reach the listener and show
     * guidance.
     */
    private boolean nextButtonEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        runtime = AppKitRuntime.getRuntime(getApplicationContext());

        setContentView(R.layout.activity_survey);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The system bar background flag must be set for the status bar colour to apply.
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primaryColorDark));

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            SpannableString titleText = new SpannableString("Survey");
            // The typeface span covers the whole "Survey" title, from 0 to its length.
            titleText.setSpan(new TypefaceSpan(this, "GothamNarrow-Medium.otf"), 0, titleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(titleText);
            // Up is hidden on the first page. updateProgress turns it on once there is a page to
            // return to and the survey allows going back.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // The ViewPump wrapper makes its inflation interceptors apply to this activity's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // These views are looked up here, so validateAndUpdateProgress and goToNextPage must not
        // run before the window attaches, or buttonNext is still null.
        buttonNext = findViewById(R.id.button_next);
        progressBar = findViewById(R.id.progress_bar);
        textViewProgress = findViewById(R.id.text_view_progress);

        buttonNext.setOnClickListener(view ->
        {
            if(!nextButtonEnabled)
            {
                // scroll further down the survey page before showing the validation message
                final Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
                // The fragment gets a chance to scroll further first. The toast appears only when
                // the current fragment is not a SurveyPageFragment or scrollFurther returns false.
                if(!(currentFragment instanceof SurveyPageFragment && ((SurveyPageFragment) currentFragment).scrollFurther()))
                {
                    Toast.makeText(this, R.string.dialog_survey_validation_message, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                goToNextPage();
                // The flag is cleared after advancing, so the new page must pass validation again
                // before Next moves on.
                nextButtonEnabled = false;
            }
        });

        setUpViews();
        loadSurvey();
    }

    private void setUpViews()
    {
        final FrameLayout frameLayoutForeground = findViewById(R.id.frame_layout_foreground);
    }

    private void loadSurvey()
    {
        // Requests the survey with id 1. Both callbacks either render the survey or close the
        // activity.
        runtime.send(new SurveyReadMessage(1), new SurveyReadMessage.Delegate()
        {
            @Override
            public void read(com.taldatix.panelsync.Survey surveyNode)
            {
                try
                {
                    // parse survey document so it can be rendered
                    survey = Survey.fromScript(surveyNode.getScript());

                    if(survey.isAllowResume())
                    {
                        // Saved answers live under a key such as "survey7.state" for survey id 7.
                        // The same key format is written by saveState.
                        Set<String> stateSet = MediaRewardsApplication.getPreferences().getStringSet("survey" + survey.getId() + ".state", null);
                        if(stateSet != null)
                        {
                            HashMap<String, String> state = new HashMap<String, String>();
                            for(String item : stateSet)
                            {
                                // A split limit of 2 keeps values that contain '=' whole, e.g.
                                // "q3=a=b" gives key "q3" and value "a=b". An entry with no '='
                                // gives one element, so items[1] throws, which the catch below
                                // turns into the parse error toast and finish().
                                String[] items = item.split("=", 2);
                                state.put(items[0], items[1]);
                            }

                            survey.importState(state);
                        }
                    }

                    // Rendering starts at the first page. An empty page list throws here and ends
                    // in the catch.
                    SurveyPage page = survey.getPages().get(0);

                    // Pushes a fragment for each page and stops after the first incomplete one.
                    // With pages 1 and 2 complete and page 3 incomplete, three fragments are
                    // stacked, page 3 is shown, and back walks through 2 and 1. A page of another
                    // type pushes nothing but is still followed.
                    do
                    {
                        // based on incoming page instance create a fragment to render the page visually
                        if(page instanceof SurveyQuestionPage)
                        {
                            SurveyPageFragment fragment = SurveyPageFragment.newInstance(page.getId());

                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                            transaction.replace(R.id.container, fragment);
                            transaction.addToBackStack(null);
                            // commitAllowingStateLoss keeps a reply that lands after the activity
                            // has saved its state from throwing.
                            transaction.commitAllowingStateLoss();
                        }
                        else if(page instanceof SurveyFinishPage)
                        {
                            SurveyFinishFragment fragment = SurveyFinishFragment.newInstance(page.getId());

                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                            transaction.replace(R.id.container, fragment);
                            transaction.addToBackStack(null);
                            transaction.commitAllowingStateLoss();
                        }

                        // only add, and process previous pages if previous is complete
                        if(!page.isPageComplete())
                        {
                            break;
                        }

                        // continue to the next page
                        page = page.getNextPage();
                    }while (page != null);
                }
                catch(Exception error)
                {
                    // Any failure in parsing, restoring or pushing fragments shows the parse error
                    // and closes the survey.
                    error.printStackTrace();

                    Log.d("MediaRewards", "Failed to parse survey! " + error.getLocalizedMessage());

                    Toast.makeText(SurveyActivity.this, R.string.error_parse_survey_message, Toast.LENGTH_LONG).show();

                    finish();
                }
            }

            @Override
            public void failure(String failure)
            {
                // A failed download also closes the activity, so there is never a screen with an
                // empty container.
                Log.d("MediaRewards", "Failed to download survey! " + failure);

                Toast.makeText(SurveyActivity.this, R.string.error_load_survey_message, Toast.LENGTH_LONG).show();

                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_survey, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int id = menuItem.getItemId();

        if(id == android.R.id.home)
        {
            // With more than one entry the page is popped. On the first page the activity finishes
            // instead, so the container is never left empty.
            if(getSupportFragmentManager().getBackStackEntryCount() > 1)
            {
                getSupportFragmentManager().popBackStackImmediate();
            }
            else
            {
                finish();
            }

            return true;
        }
        else if(id == R.id.action_done)
        {
            // Only a question page asks for confirmation. The finish page, or no page at all,
            // closes straight away below.
            if(getCurrentSurveyPage() instanceof SurveyQuestionPage)
            {
                // A completed survey, or one that allows resuming, saves its state before closing;
                // the two differ only in the message shown. Otherwise closing discards the
                // progress.
                if(survey.isSurveyComplete())
                {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);

                    dialog.setTitle(R.string.dialog_close_survey_title);
                    dialog.setMessage(R.string.dialog_close_survey_message);
                    dialog.setCancelable(true);
                    dialog.setPositiveButton(R.string.dialog_close_survey_button_positive, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // close survey, saving progress
                            saveState();
                            finish();
                        }
                    });
                    dialog.setNegativeButton(R.string.button_cancel, null);
                    dialog.show();
                }
                else if(survey.isAllowResume())
                {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);

                    dialog.setTitle(R.string.dialog_close_survey_title);
                    dialog.setMessage(R.string.dialog_close_survey_message_resume);
                    dialog.setCancelable(true);
                    dialog.setPositiveButton(R.string.dialog_close_survey_button_positive, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // close survey, saving progress
                            saveState();
                            finish();
                        }
                    });
                    dialog.setNegativeButton(R.string.button_cancel, null);
                    dialog.show();
                }
                else
                {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);

                    dialog.setTitle(R.string.dialog_close_survey_title);
                    dialog.setMessage(R.string.dialog_close_survey_message_no_resume);
                    dialog.setCancelable(true);
                    dialog.setPositiveButton(R.string.dialog_close_survey_button_positive, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // close survey without saving progress
                            finish();
                        }
                    });
                    dialog.setNegativeButton(R.string.button_cancel, null);
                    dialog.show();
                }

                return true;
            }

            finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed()
    {
        // Back follows the same rule as the toolbar up button: pop while more than one page is
        // stacked, else finish.
        if(getSupportFragmentManager().getBackStackEntryCount() > 1)
        {
            getSupportFragmentManager().popBackStackImmediate();
        }
        else
        {
            finish();
        }
    }

    public void validateAndUpdateProgress()
    {
        // Validation runs before updateProgress. On the finish page updateProgress then forces the
        // button on, whatever validation set.
        validateCurrentQuestionPage();
        updateProgress();
    }

    /**
     * Only question pages are judged here. The finish page's button is enabled in updateProgress.
     */
    private void validateCurrentQuestionPage()
    {
        SurveyPage surveyPage = getCurrentSurveyPage();
        if(surveyPage instanceof SurveyQuestionPage)
        {
            // if user can continue on current question page, make next button enabled
            if(((SurveyQuestionPage) surveyPage).isPageComplete())
            {
                nextButtonEnabled = true;
                buttonNext.setEnabled(true);
                buttonNext.setAlpha(1f);
            }
            else
            {
                nextButtonEnabled = false;
                // The incomplete case only dims the button to half opacity and leaves it enabled.
                buttonNext.setAlpha(0.5f);
            }
        }
    }

    public void goToNextPage()
    {
        SurveyPage surveyPage = getCurrentSurveyPage();

        if(surveyPage != null)
        {
            // An incomplete page does nothing, so a direct call cannot skip a required answer.
            if(!surveyPage.isPageComplete())
            {
                return;
            }
            else
            {
                if(getCurrentFocus() != null)
                {
                    // The soft keyboard is hidden before the transition so it does not stay over
                    // the next page.
                    AppUtils.hideSoftKeyboard(this, getCurrentFocus());
                }

                // get next page to render
                surveyPage = surveyPage.getNextPage();

                if(surveyPage != null)
                {
                    if(surveyPage instanceof SurveyQuestionPage)
                    {
                        SurveyPageFragment fragment = SurveyPageFragment.newInstance(surveyPage.getId());

                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                        transaction.replace(R.id.container, fragment);
                        transaction.addToBackStack(null);
                        transaction.commitAllowingStateLoss();
                    }
                    else if(surveyPage instanceof SurveyFinishPage)
                    {
                        SurveyFinishFragment fragment = SurveyFinishFragment.newInstance(surveyPage.getId());

                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                        transaction.replace(R.id.container, fragment);
                        transaction.addToBackStack(null);
                        transaction.commitAllowingStateLoss();
                    }
                }
                else
                {
                    // Without a next page the activity finishes. saveState still runs afterwards,
                    // so the final answers are stored.
                    finish();
                }

                // State is saved after every advance, so a resumed survey restores at least up to
                // the last page that was left.
                saveState();
            }
        }
    }

    private void updateProgress()
    {
        SurveyPage surveyPage = getCurrentSurveyPage();
        if(surveyPage != null)
        {
            if(surveyPage instanceof SurveyQuestionPage)
            {
                buttonNext.setText(R.string.screen_survey_button_next);

                // currentIndex is the page's position in the whole page list, and maxIndex is the
                // number of question pages. For pages Q, Q, Q, F the second question gives 1 / 3 ×
                // 100 = 33.3.
                int currentIndex = survey.getPages().indexOf(surveyPage);
                int maxIndex = 0;
                for(SurveyPage page : survey.getPages())
                {
                    if(page instanceof SurveyQuestionPage)
                    {
                        maxIndex++;
                    }
                }

                // maxIndex is at least 1 here, because the current page is itself a question page,
                // so the division never divides by zero.
                double progressPercentage = (((float) currentIndex) / ((float) maxIndex) * 100.0);
                textViewProgress.setText(getString(R.string.format_progress, progressPercentage));
                // The bar animates from its current value to the truncated percentage over 200 ms.
                ViewUtils.animateViewIntValue(progressBar.getProgress(), (int) progressPercentage, progressBar, 200);

                // Up is shown only when an earlier page is on the back stack and the survey allows
                // going back.
                if(getSupportFragmentManager().getBackStackEntryCount() > 1)
                {
                    final ActionBar actionBar = getSupportActionBar();
                    if(actionBar != null)
                    {
                        actionBar.setDisplayHomeAsUpEnabled(survey.isAllowBack());
                        actionBar.setHomeButtonEnabled(survey.isAllowBack());
                    }
                }
                else
                {
                    final ActionBar actionBar = getSupportActionBar();
                    if(actionBar != null)
                    {
                        actionBar.setDisplayHomeAsUpEnabled(false);
                        actionBar.setHomeButtonEnabled(false);
                    }
                }
            }
            else if(surveyPage instanceof SurveyFinishPage)
            {
                // The finish page always shows Done, enabled at full opacity, with progress at
                // 100.
                buttonNext.setText(R.string.screen_survey_button_done);
                nextButtonEnabled = true;
                buttonNext.setEnabled(true);
                buttonNext.setAlpha(1f);

                double progressPercentage = 100.0;
                textViewProgress.setText(getString(R.string.format_progress, progressPercentage));
                ViewUtils.animateViewIntValue(progressBar.getProgress(), (int) progressPercentage, progressBar, 200);

                final MRConfiguration configuration = new MRConfiguration(runtime.getConfiguration());

                final ActionBar actionBar = getSupportActionBar();
                if(actionBar != null)
                {
                    // On the finish page, up navigation appears only when the configuration has
                    // debug enabled.
                    actionBar.setDisplayHomeAsUpEnabled(configuration.isDebugEnabled());
                    actionBar.setHomeButtonEnabled(configuration.isDebugEnabled());
                }
            }
        }
    }


    //MODEL

    private void saveState()
    {
        // Each answer is flattened to a "key=value" string, which loadSurvey splits back at the
        // first '='. Requires survey to be loaded. apply() writes the preferences in the
        // background.
        HashMap<String, String> state = survey.exportState();

        Set<String> stateSet = new HashSet<String>();
        for(String key : state.keySet())
        {
            stateSet.add(key + "=" + state.get(key));
        }

        MediaRewardsApplication.getPreferences().edit().putStringSet("survey" + survey.getId() + ".state", stateSet).apply();
    }

    private SurveyPage getCurrentSurveyPage()
    {
        // The page id comes from the container fragment's arguments. There is no page when there
        // is no fragment or no arguments, and a missing "pageId" reads as 0.
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.container);
        if((page != null) && (page.getArguments() != null))
        {
            int pageId = page.getArguments().getInt("pageId");

            return getSurveyPage(pageId);
        }
        return null;
    }

    /**
     * A linear search that returns the first page with a matching id. It returns null when the
     * survey is not loaded yet, it has no pages, or no id matches.
     */
    public SurveyPage getSurveyPage(int pageId)
    {
        SurveyPage pageToReturn = null;

        if((survey != null) && (survey.getPages() != null))
        {
            for (SurveyPage page : survey.getPages())
            {
                if(page.getId() == pageId)
                {
                    pageToReturn = page;
                    break;
                }
            }
        }

        return pageToReturn;
    }
}
