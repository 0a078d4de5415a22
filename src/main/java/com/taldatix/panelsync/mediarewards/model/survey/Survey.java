/*
 * Builds a survey model from a JSON script, then saves or restores a respondent's progress as flat
 * string pairs. fromScript reads the script's pages array from the end, so each question page and
 * each redirecting answer can be linked to a page object that is already built. It creates
 * question pages with their typed blocks and answers, and finish pages, then wraps them in a
 * Survey. exportState and importState walk the same page list and build matching keys from page
 * ids, answer ids and video block positions, so a map written by one can be read back by the other
 * on a survey parsed from the same script. isSurveyComplete follows the next-page links from the
 * first page to see whether a finish page is reached.
 */
package com.taldatix.panelsync.mediarewards.model.survey;

import com.taldatix.panelsync.mediarewards.model.survey.answer.SurveyCheckAnswer;
import com.taldatix.panelsync.mediarewards.model.survey.answer.SurveyInputAnswer;
import com.taldatix.panelsync.mediarewards.model.survey.answer.SurveyMultilineInputAnswer;
import com.taldatix.panelsync.mediarewards.model.survey.answer.SurveyRadioAnswer;
import com.taldatix.panelsync.mediarewards.model.survey.block.SurveyCheckBlock;
import com.taldatix.panelsync.mediarewards.model.survey.block.SurveyImageBlock;
import com.taldatix.panelsync.mediarewards.model.survey.block.SurveyInputBlock;
import com.taldatix.panelsync.mediarewards.model.survey.block.SurveyMultilineInputBlock;
import com.taldatix.panelsync.mediarewards.model.survey.block.SurveyRadioBlock;
import com.taldatix.panelsync.mediarewards.model.survey.block.SurveyVideoBlock;
import com.taldatix.panelsync.mediarewards.model.survey.block.base.SurveyBlock;
import com.taldatix.panelsync.mediarewards.model.survey.page.SurveyFinishPage;
import com.taldatix.panelsync.mediarewards.model.survey.page.SurveyQuestionPage;
import com.taldatix.panelsync.mediarewards.model.survey.page.base.SurveyPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a parsed survey: its id, name, the two flags read from the script and the ordered page
 * list that both state methods and the completion check iterate.
 */
public class Survey {
    private int id;
    private String name;

    private boolean allowBack;
    private boolean allowResume;

    /**
     * Pages in the same order as the script's pages array; navigation between them goes through
     * next-page and redirect references held by the pages and answers, not through list position.
     */
    private ArrayList<SurveyPage> pages;

    /**
     * Stores the given list reference as the survey's page list; fromScript is the path that
     * builds a linked, non-empty list for it.
     */
    public Survey(int id, String name, boolean allowBack, boolean allowResume, ArrayList<SurveyPage> pages) {
        this.id = id;
        this.name = name;
        this.allowBack = allowBack;
        this.allowResume = allowResume;
        this.pages = pages;
    }

    /**
     * Returns null when the pages array is empty or when org.json throws JSONException anywhere,
     * for example on bad syntax or a missing required key such as id, pages, type, nextPageId or
     * an answer id. Script errors this method detects itself (dangling next or redirect ids,
     * check, radio or input blocks without answers, unknown page types) are thrown as plain
     * Exception, which the JSONException catch does not intercept, so they reach the caller.
     */
    public static Survey fromScript(String script) throws Exception {
        try {
            JSONObject jObjScript = new JSONObject(script);
            // The survey id is required: a missing or non-integer id raises JSONException and the
            // method returns null.
            int id = jObjScript.getInt("id");
            // Name is optional and becomes null when absent.
            String name = safeGetJSONObjectString(jObjScript, "name");

            // Absent or non-boolean flags become false through the helper, so both behaviours are
            // off unless the script turns them on.
            boolean allowBack = safeGetJSONObjectBoolean(jObjScript, "allowBack");
            boolean allowResume = safeGetJSONObjectBoolean(jObjScript, "allowResume");

            // Обходим страницы с конца, чтобы следующие страницы уже были загружены к моменту поиска
            JSONArray jArrayPages = jObjScript.getJSONArray("pages");
            // With zero pages no Survey is built and execution falls through to the final return
            // null.
            if (jArrayPages.length() > 0) {
                ArrayList<SurveyPage> pages = new ArrayList<>();
                // Because only pages after the current one are in the list at lookup time, a page
                // can point only at pages that come later in the array; a reference to an earlier
                // page or to itself is not found and fails the parse. Example: for [question 1 →
                // next 2, finish 2], index 1 builds finish page 2 first, then index 0 finds it by
                // id.
                for (int i = jArrayPages.length() - 1; i >= 0; i--) {
                    JSONObject jObjPage = jArrayPages.getJSONObject(i);
                    int pageId = jObjPage.getInt("id");
                    // Page type is required and matched case-sensitively against "page" and
                    // "finish" only.
                    String pageType = jObjPage.getString("type");

                    if (pageType.equals("page")) { // Страница с вопросом
                        // nextPageId is required on question pages; when it is missing, getInt
                        // throws JSONException, so the result is null rather than the explicit
                        // "Can't find next page" exception.
                        int nextPageId = jObjPage.getInt("nextPageId");

                        // Параметры страницы
                        JSONObject jObjQuestion = safeGetJSONObjectObject(jObjPage, "question");
                        // The required value is optional; it is only compared below, so null is
                        // acceptable here.
                        String requiredValue = safeGetJSONObjectString(jObjPage, "required");
                        JSONArray jArrayBlocks = safeGetJSONObjectArray(jObjPage, "blocks");

                        // Следующая страница
                        SurveyPage nextPage = findPageById(nextPageId, pages); // Ищем следующую страницу в списке загруженных

                        // Если не нашли следующую страницу, значит это ошибка скрипта
                        if (nextPage == null) {
                            // This exception reports both ids; it is not a JSONException, so it
                            // escapes the catch at the end of the method instead of turning into a
                            // null result.
                            throw new Exception(String.format(Locale.US, "Can't find next page (id %d) for question page with id %d.", nextPageId, pageId));
                        }

                        // Параметры вопроса
                        SurveyQuestionPage.SurveyQuestion question = null;

                        // Загружаем вопрос
                        if (jObjQuestion != null) {
                            String questionTitle = safeGetJSONObjectString(jObjQuestion, "title");
                            String questionSubtitle = safeGetJSONObjectString(jObjQuestion, "subtitle");

                            SurveyQuestionPage.SurveyQuestion.SurveyQuestionImage image = null;
                            JSONObject jObjQuestionImage = safeGetJSONObjectObject(jObjQuestion, "image");
                            if (jObjQuestionImage != null) {
                                // Once an image object is present its url is mandatory; a missing
                                // url raises JSONException and the whole parse returns null, while
                                // width and height fall back to 500.
                                String imageUrl = jObjQuestionImage.getString("url");
                                int imageWidth = safeGetJSONObjectInteger(jObjQuestionImage, "width", 500); // Дефолтное значение если параметр не задан 500 пикселей
                                int imageHeight = safeGetJSONObjectInteger(jObjQuestionImage, "height", 500); // Дефолтное значение если параметр не задан 500 пикселей

                                image = new SurveyQuestionPage.SurveyQuestion.SurveyQuestionImage(imageUrl, imageWidth, imageHeight);
                            }

                            // The question stays null when the page has no question object, and
                            // the page is built with a null question.
                            question = new SurveyQuestionPage.SurveyQuestion(questionTitle, questionSubtitle, image);
                        }

                        // Из параметра required получаем тип валидации вопроса
                        SurveyQuestionPage.SurveyQuestionPageValidationType validationType = SurveyQuestionPage.SurveyQuestionPageValidationType.NONE;
                        // Comparing from the literal side tolerates a null requiredValue; "all"
                        // and "one" are the only recognised values, and anything else, including
                        // absence, leaves validation at NONE.
                        if ("all".equals(requiredValue)) {
                            validationType = SurveyQuestionPage.SurveyQuestionPageValidationType.ALL_BLOCKS_COMPLETE;
                        } else if ("one".equals(requiredValue)) {
                            validationType = SurveyQuestionPage.SurveyQuestionPageValidationType.AT_LEAST_ONE_BLOCK_COMPLETE;
                        }

                        // Загружаем блоки с ответами
                        ArrayList<SurveyBlock> blocks = null;
                        // blocks stays null when the key is missing or the array is empty, and the
                        // page is built with that null list, which is why exportState and
                        // importState check getBlocks for null.
                        if (jArrayBlocks != null && jArrayBlocks.length() > 0) {
                            blocks = new ArrayList<>();

                            // Обходим все загруженные блоки в json
                            for (int ixJSONBlock = 0; ixJSONBlock < jArrayBlocks.length(); ixJSONBlock++) {
                                JSONObject jObjBlock = jArrayBlocks.getJSONObject(ixJSONBlock);

                                // Block type is required; a type other than the six handled below
                                // matches no branch, so that block is skipped without error and is
                                // not added to the page.
                                String blockType = jObjBlock.getString("type");

                                // Заголовок блока
                                SurveyBlock.SurveyBlockHeader header = null;
                                // The header is optional for every block type, and its title and
                                // image URL may each be null inside it.
                                JSONObject jObjHeader = safeGetJSONObjectObject(jObjBlock, "header");
                                if (jObjHeader != null) {
                                    String headerTitle = safeGetJSONObjectString(jObjHeader, "title");
                                    String headerImageURL = safeGetJSONObjectString(jObjHeader, "imageUrl");

                                    header = new SurveyBlock.SurveyBlockHeader(headerTitle, headerImageURL);
                                }

                                // Сперва проверяем на то что это блок с вариантами для множественного выбора
                                //  (это когда пользователь может выбрать несколько вариантов - может не выбрать вообще или выбрать все)
                                if (blockType.equals("check")) {
                                    // Минимальное и максимальное количество выбранных вариантов
                                    int minChecked = safeGetJSONObjectInteger(jObjBlock, "minChecked", 0); // Дефолтное значение если параметр не задан 0 выборов
                                    // With no limits in the script, a check block allows between 0
                                    // and Integer.MAX_VALUE selections, which means there is no
                                    // upper bound in practice.
                                    int maxChecked = safeGetJSONObjectInteger(jObjBlock, "maxChecked", Integer.MAX_VALUE); // Дефолтное значение если параметр не задан - неограниченно

                                    // Список вариантов ответов
                                    JSONArray jArrayAnswers = jObjBlock.getJSONArray("answers");
                                    // Unlike blocks, the answers key is required here
                                    // (getJSONArray throws JSONException when it is missing,
                                    // giving a null result), and an empty array is rejected with
                                    // an explicit exception.
                                    if (jArrayAnswers.length() > 0) {
                                        ArrayList<SurveyCheckAnswer> answers = new ArrayList<>();
                                        for (int ixAnswer = 0; ixAnswer < jArrayAnswers.length(); ixAnswer++) {
                                            JSONObject jObjAnswer = jArrayAnswers.getJSONObject(ixAnswer);

                                            // Answer ids are required and are used later as part
                                            // of the state keys, alongside the page id.
                                            int answerId = jObjAnswer.getInt("id");
                                            String answerTitle = safeGetJSONObjectString(jObjAnswer, "title");
                                            String answerImageUrl = safeGetJSONObjectString(jObjAnswer, "imageUrl");

                                            boolean randomize = safeGetJSONObjectBoolean(jObjAnswer, "randomize");
                                            boolean exclusive = safeGetJSONObjectBoolean(jObjAnswer, "exclusive");
                                            boolean allowInput = safeGetJSONObjectBoolean(jObjAnswer, "allowInput");

                                            // -1 is the marker for no redirect, and every negative
                                            // value is treated the same way; 0 is a valid target
                                            // id.
                                            int redirectPageId = safeGetJSONObjectInteger(jObjAnswer, "redirectToPageId", -1);

                                            SurveyPage redirectToPage = null;
                                            if (redirectPageId >= 0) {
                                                // The same backward-lookup rule applies to
                                                // redirects: the target must appear later in the
                                                // script than this page.
                                                redirectToPage = findPageById(redirectPageId, pages); // Ищем редирект на страницу в списке загруженных

                                                // Если не нашли страницу, это ошибка скрипта
                                                if (redirectToPage == null) {
                                                    // The id is read again from the JSON only to build
                                                    // the message; it is the same value as
                                                    // redirectPageId.
                                                    throw new Exception(String.format(Locale.US, "Can't find redirect page (id %d) for answer with id %d.", jObjAnswer.getInt("redirectToPageId"), answerId));
                                                }
                                            }

                                            answers.add(new SurveyCheckAnswer(answerId, answerTitle, answerImageUrl, randomize, exclusive, allowInput, redirectToPage));
                                        }

                                        // Для данного блока может быть установлена рандомизация ответов, ее применяем
                                        ArrayList<SurveyCheckAnswer> randomizedAnswers = new ArrayList<>();
                                        // Answers marked randomize swap places only among
                                        // themselves, and unmarked answers keep their original
                                        // positions. Example: [A(r), B, C(r), D] can become [C, B,
                                        // A, D], but B always stays second and D always stays
                                        // last.
                                        ArrayList<SurveyCheckAnswer> randomizingAnswers = new ArrayList<>();
                                        for (SurveyCheckAnswer result : answers) {
                                            if (result.isRandomize()) {
                                                randomizingAnswers.add(result);
                                            }
                                        }
                                        // Shuffling is done once, here, when the script is parsed,
                                        // so the order is fixed for the life of this Survey
                                        // object.
                                        Collections.shuffle(randomizingAnswers);
                                        for (SurveyCheckAnswer answer : answers) {
                                            if (answer.isRandomize()) {
                                                // The shuffled answers are taken from the front one
                                                // at a time; the list holds exactly as many items as
                                                // there are randomize slots because both loops use
                                                // the same isRandomize test, so get(0) never runs on
                                                // an empty list.
                                                randomizedAnswers.add(randomizingAnswers.get(0));
                                                randomizingAnswers.remove(0);
                                            } else {
                                                randomizedAnswers.add(answer);
                                            }
                                        }

                                        blocks.add(new SurveyCheckBlock(header, randomizedAnswers, minChecked, maxChecked));
                                    } else { // Если в блоке нет ни одного ответа, то это ошибка скрипта
                                        throw new Exception(String.format(Locale.US, "Block %d (check) of question page with id %d has no answers.", ixJSONBlock, pageId));
                                    }
                                }
                                // Если это не блок для множественного выбора, проверяем на то что это блок с вариантами радиокнопок
                                else if (blockType.equals("radio")) {
                                    // Radio blocks follow the same answer, redirect and randomize
                                    // rules as check blocks but read no exclusive flag and no
                                    // selection limits.
                                    JSONArray jArrayAnswers = jObjBlock.getJSONArray("answers");
                                    if (jArrayAnswers.length() > 0) {
                                        ArrayList<SurveyRadioAnswer> answers = new ArrayList<>();
                                        for (int ixAnswer = 0; ixAnswer < jArrayAnswers.length(); ixAnswer++) {
                                            JSONObject jObjAnswer = jArrayAnswers.getJSONObject(ixAnswer);

                                            int answerId = jObjAnswer.getInt("id");
                                            String answerTitle = safeGetJSONObjectString(jObjAnswer, "title");
                                            String answerImageUrl = safeGetJSONObjectString(jObjAnswer, "imageUrl");

                                            boolean randomize = safeGetJSONObjectBoolean(jObjAnswer, "randomize");
                                            boolean allowInput = safeGetJSONObjectBoolean(jObjAnswer, "allowInput");

                                            int redirectPageId = safeGetJSONObjectInteger(jObjAnswer, "redirectToPageId", -1);

                                            SurveyPage redirectToPage = null;
                                            if (redirectPageId >= 0) {
                                                redirectToPage = findPageById(redirectPageId, pages); // Ищем редирект на страницу в списке загруженных

                                                // Если не нашли страницу, это ошибка скрипта
                                                if (redirectToPage == null) {
                                                    throw new Exception(String.format(Locale.US, "Can't find redirect page (id %d) for answer with id %d.", jObjAnswer.getInt("redirectToPageId"), answerId));
                                                }
                                            }

                                            // A redirect target that is found is stored on the
                                            // answer itself; a null target means the answer does
                                            // not redirect.
                                            answers.add(new SurveyRadioAnswer(answerId, answerTitle, answerImageUrl, randomize, allowInput, redirectToPage));
                                        }

                                        // Для данного блока может быть установлена рандомизация ответов, ее применяем
                                        ArrayList<SurveyRadioAnswer> randomizedAnswers = new ArrayList<>();
                                        ArrayList<SurveyRadioAnswer> randomizingAnswers = new ArrayList<>();
                                        for (SurveyRadioAnswer result : answers) {
                                            if (result.isRandomize()) {
                                                randomizingAnswers.add(result);
                                            }
                                        }
                                        Collections.shuffle(randomizingAnswers);
                                        for (SurveyRadioAnswer answer : answers) {
                                            if (answer.isRandomize()) {
                                                randomizedAnswers.add(randomizingAnswers.get(0));
                                                randomizingAnswers.remove(0);
                                            } else {
                                                randomizedAnswers.add(answer);
                                            }
                                        }

                                        // No min or max selection counts are passed for radio
                                        // blocks; only the header and the ordered answers are
                                        // given to the block.
                                        blocks.add(new SurveyRadioBlock(header, randomizedAnswers));
                                    } else { // Если в блоке нет ни одного ответа, то это ошибка скрипта
                                        throw new Exception(String.format(Locale.US, "Block %d (radio) of question page with id %d has no answers.", ixJSONBlock, pageId));
                                    }
                                }
                                // Проверяем на то что это блок со строкой для ввода короткого текста
                                else if (blockType.equals("input")) {
                                    // Минимальное число заполненных полей
                                    int minEntered = safeGetJSONObjectInteger(jObjBlock, "minEntered", 0); // Дефолтное значение если параметр не задан 0 полей

                                    // Input blocks also require a non-empty answers array; each
                                    // answer is one text field, and minEntered is passed to the
                                    // block unchanged.
                                    JSONArray jArrayAnswers = jObjBlock.getJSONArray("answers");
                                    if (jArrayAnswers.length() > 0) {
                                        ArrayList<SurveyInputAnswer> answers = new ArrayList<>();
                                        for (int ixAnswer = 0; ixAnswer < jArrayAnswers.length(); ixAnswer++) {
                                            JSONObject jObjAnswer = jArrayAnswers.getJSONObject(ixAnswer);

                                            int answerId = jObjAnswer.getInt("id");

                                            // Type, hint and regex are all optional strings; regex
                                            // is passed to the answer unchanged, without being
                                            // compiled or checked here.
                                            String answerTypeValue = safeGetJSONObjectString(jObjAnswer, "type");
                                            String hint = safeGetJSONObjectString(jObjAnswer, "hint");
                                            String regex = safeGetJSONObjectString(jObjAnswer, "regex");
                                            int minLength = safeGetJSONObjectInteger(jObjAnswer, "minLength", 0); // Дефолтное значение если параметр не задан - 0 символов
                                            int maxLength = safeGetJSONObjectInteger(jObjAnswer, "maxLength", Integer.MAX_VALUE); // Дефолтное значение если параметр не задан - неограниченно

                                            // Only the five listed strings select a specific type;
                                            // a missing or unrecognised type keeps DEFAULT.
                                            SurveyInputAnswer.SurveyInputAnswerType answerType = SurveyInputAnswer.SurveyInputAnswerType.DEFAULT;
                                            if ("name".equals(answerTypeValue)) {
                                                answerType = SurveyInputAnswer.SurveyInputAnswerType.NAME;
                                            } else if ("email".equals(answerTypeValue)) {
                                                answerType = SurveyInputAnswer.SurveyInputAnswerType.EMAIL;
                                            } else if ("phone_number".equals(answerTypeValue)) {
                                                answerType = SurveyInputAnswer.SurveyInputAnswerType.PHONE_NUMBER;
                                            } else if ("zip_code".equals(answerTypeValue)) {
                                                answerType = SurveyInputAnswer.SurveyInputAnswerType.ZIP_CODE;
                                            } else if ("post_code".equals(answerTypeValue)) {
                                                answerType = SurveyInputAnswer.SurveyInputAnswerType.POST_CODE;
                                            }

                                            // Input answers keep script order: they take no part
                                            // in randomization and carry no redirect target.
                                            answers.add(new SurveyInputAnswer(answerId, answerType, hint, regex, minLength, maxLength));
                                        }

                                        blocks.add(new SurveyInputBlock(header, answers, minEntered));
                                    } else { // Если в блоке нет ни одного ответа, то это ошибка скрипта
                                        throw new Exception(String.format(Locale.US, "Block %d (input) of question page with id %d has no answers.", ixJSONBlock, pageId));
                                    }
                                }
                                // Проверяем на то что это блок с многострочным полем для ввода
                                else if (blockType.equals("multiline_input")) {
                                    // A multiline block holds a single answer object rather than
                                    // an array; a missing answer or answer id raises JSONException
                                    // and makes the whole parse return null.
                                    JSONObject jObjAnswer = jObjBlock.getJSONObject("answer");

                                    int answerId = jObjAnswer.getInt("id");

                                    String hint = safeGetJSONObjectString(jObjAnswer, "hint");
                                    int minLength = safeGetJSONObjectInteger(jObjAnswer, "minLength", 0); // Дефолтное значение если параметр не задан - 0 символов
                                    int maxLength = safeGetJSONObjectInteger(jObjAnswer, "maxLength", Integer.MAX_VALUE); // Дефолтное значение если параметр не задан - неограниченно

                                    SurveyMultilineInputAnswer answer = new SurveyMultilineInputAnswer(answerId, hint, minLength, maxLength);

                                    blocks.add(new SurveyMultilineInputBlock(header, answer));
                                }
                                // Проверяем на то что это блок с картинкой
                                else if (blockType.equals("image")) {
                                    // Image blocks do not require a URL, so imageUrl may be null;
                                    // the size defaults to 500 by 500 when not given.
                                    String imageUrl = safeGetJSONObjectString(jObjBlock, "imageUrl");
                                    int width = safeGetJSONObjectInteger(jObjBlock, "width", 500); // Дефолтное значение если параметр не задан 500 пикселей
                                    int height = safeGetJSONObjectInteger(jObjBlock, "height", 500); // Дефолтное значение если параметр не задан 500 пикселей

                                    blocks.add(new SurveyImageBlock(header, imageUrl, width, height));
                                }
                                // Проверяем на то что это блок с видео роликом
                                else if (blockType.equals("video")) {
                                    // Both URLs are optional, the size defaults to 1280 by 720,
                                    // and each of the four playback flags is false unless the
                                    // script sets it to true.
                                    String videoUrl = safeGetJSONObjectString(jObjBlock, "videoUrl");
                                    String previewImageUrl = safeGetJSONObjectString(jObjBlock, "previewImageUrl");
                                    int width = safeGetJSONObjectInteger(jObjBlock, "width", 1280); // Дефолтное значение если параметр не задан 1280 пикселей
                                    int height = safeGetJSONObjectInteger(jObjBlock, "height", 720); // Дефолтное значение если параметр не задан 720 пикселей
                                    boolean autoPlay = safeGetJSONObjectBoolean(jObjBlock, "autoPlay");
                                    boolean waitUntilCompletion = safeGetJSONObjectBoolean(jObjBlock, "waitUntilCompletion");
                                    boolean autoContinueOnCompletion = safeGetJSONObjectBoolean(jObjBlock, "autoContinueOnCompletion");
                                    boolean showControls = safeGetJSONObjectBoolean(jObjBlock, "showControls");

                                    blocks.add(new SurveyVideoBlock(header, videoUrl, previewImageUrl, width, height, autoPlay, waitUntilCompletion, autoContinueOnCompletion, showControls));
                                }
                            }
                        }

                        // Создаем страницу
                        pages.add(0, new SurveyQuestionPage(pageId, nextPage, question, blocks, validationType));
                    } else if (pageType.equals("finish")) { // Страница завершения
                        // The result key is required on finish pages; only "success" and
                        // "terminated" map to specific values, and any other string keeps NONE.
                        String result = jObjPage.getString("result");

                        String title = safeGetJSONObjectString(jObjPage, "title");
                        String subtitle = safeGetJSONObjectString(jObjPage, "subtitle");

                        SurveyFinishPage.SurveyFinishResult finishResult = SurveyFinishPage.SurveyFinishResult.NONE;
                        if (result.equals("success")) {
                            finishResult = SurveyFinishPage.SurveyFinishResult.SUCCESS;
                        } else if (result.equals("terminated")) {
                            finishResult = SurveyFinishPage.SurveyFinishResult.TERMINATED;
                        }

                        // Inserting at index 0 while walking backward puts the finished list back
                        // into script order. Finish pages get a null next page, which is what
                        // stops the walk in isSurveyComplete.
                        pages.add(0, new SurveyFinishPage(pageId, null, finishResult, title, subtitle));
                    } else { // Если встречаем страницу с неизвестным типом, это ошибка скрипта
                        // Any page type other than "page" or "finish" aborts the parse with this
                        // exception, even when every other page is valid.
                        throw new Exception(String.format(Locale.US, "Page with id %d has unknown type %s.", pageId, pageType));
                    }
                }

                // The page list is complete here, and its first element is the first page of the
                // script.
                return new Survey(id, name, allowBack, allowResume, pages);
            }
        } catch (JSONException e) {
            // JSON errors are only printed; the caller sees null and cannot tell a malformed
            // script from an empty pages array.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns defaultValue whenever getInt throws JSONException, whether the key is missing or its
     * value cannot be read as an int.
     */
    private static int safeGetJSONObjectInteger(JSONObject jObjTarget, String key, int defaultValue) {
        int result;
        try {
            result = jObjTarget.getInt(key);
        } catch (JSONException e) {
            result = defaultValue;
        }

        return result;
    }

    /**
     * Returns null for a missing key or a failed getString, and also when the value read is the
     * text "null", so callers receive one null case to test.
     */
    private static String safeGetJSONObjectString(JSONObject jObjTarget, String key) {
        String result;
        try {
            result = jObjTarget.getString(key);
            if (result == null || result.equals("null")) {
                result = null;
            }
        } catch (JSONException e) {
            result = null;
        }

        return result;
    }

    /**
     * Any failure to read the key as a boolean yields false, so every optional flag in the script
     * is off unless set to true.
     */
    private static boolean safeGetJSONObjectBoolean(JSONObject jObjTarget, String key) {
        boolean result;
        try {
            result = jObjTarget.getBoolean(key);
        } catch (JSONException e) {
            result = false;
        }

        return result;
    }

    /**
     * Returns null when the key is missing or does not hold an object, which lets callers treat
     * header, question and image as optional.
     */
    private static JSONObject safeGetJSONObjectObject(JSONObject jObjTarget, String key) {
        JSONObject result;
        try {
            result = jObjTarget.getJSONObject(key);
        } catch (JSONException e) {
            result = null;
        }

        return result;
    }

    /**
     * Returns null when the key is missing or does not hold an array; fromScript treats that the
     * same as an empty blocks list.
     */
    private static JSONArray safeGetJSONObjectArray(JSONObject jObjTarget, String key) {
        JSONArray result;
        try {
            result = jObjTarget.getJSONArray(key);
        } catch (JSONException e) {
            result = null;
        }

        return result;
    }

    /**
     * Linear scan in list order, where the first matching id wins. During fromScript the list
     * holds only the pages after the current one, so with duplicate ids the one earliest in the
     * script among them is chosen. Returns null when nothing matches.
     */
    private static SurveyPage findPageById(int id, ArrayList<SurveyPage> pages) {
        for (SurveyPage page : pages) {
            if (page.getId() == id) {
                return page;
            }
        }

        return null;
    }

    /**
     * Records only positive state: true flags and non-empty inputs, so unchecked answers and empty
     * fields leave no key. Example: a checked answer 12 on page 3 gives "page3.answer12.checked" =
     * "true". Finish pages and pages whose block list is null add nothing.
     */
    public HashMap<String, String> exportState() {
        HashMap<String, String> result = new HashMap<>();

        for (SurveyPage page : pages) {
            if (page instanceof SurveyQuestionPage) {
                SurveyQuestionPage questionPage = (SurveyQuestionPage) page;

                // Добавляем признак прокрутки страницы до конца
                if (questionPage.isScrolledToBottom()) {
                    // Keys use Locale.US formatting so the ids are always written with plain ASCII
                    // digits, whatever the device locale is.
                    result.put(String.format(Locale.US, "page%d.scrolledToBottom", questionPage.getId()), "true");
                }

                // Заносим данные по всем блокам
                if (questionPage.getBlocks() != null) {
                    for (SurveyBlock block : questionPage.getBlocks()) {
                        if (block instanceof SurveyCheckBlock) {
                            for (SurveyCheckAnswer answer : ((SurveyCheckBlock) block).getAnswers()) {
                                if (answer.isChecked()) { // Выбрано ли значение
                                    result.put(String.format(Locale.US, "page%d.answer%d.checked", questionPage.getId(), answer.getId()), "true");
                                }

                                // Если возможность ввода свободного текста включена
                                if (answer.isAllowInput()) {
                                    // Сохраняем заполненные поля
                                    if (answer.getInput() != null && !answer.getInput().isEmpty()) {
                                        // Free text for check and radio answers is saved only when
                                        // the answer allows input, even if text has been set on
                                        // it.
                                        result.put(String.format(Locale.US, "page%d.answer%d.input", questionPage.getId(), answer.getId()), answer.getInput());
                                    }
                                }
                            }
                        } else if (block instanceof SurveyRadioBlock) {
                            for (SurveyRadioAnswer answer : ((SurveyRadioBlock) block).getAnswers()) {
                                if (answer.isChecked()) { // Выбрано ли значение
                                    result.put(String.format(Locale.US, "page%d.answer%d.checked", questionPage.getId(), answer.getId()), "true");
                                }

                                // Если возможность ввода свободного текста включена
                                if (answer.isAllowInput()) {
                                    // Сохраняем заполненные поля
                                    if (answer.getInput() != null && !answer.getInput().isEmpty()) {
                                        result.put(String.format(Locale.US, "page%d.answer%d.input", questionPage.getId(), answer.getId()), answer.getInput());
                                    }
                                }
                            }
                        } else if (block instanceof SurveyInputBlock) {
                            for (SurveyInputAnswer answer : ((SurveyInputBlock) block).getAnswers()) {
                                // Сохраняем заполненные поля
                                if (answer.getInput() != null && !answer.getInput().isEmpty()) {
                                    // Each field of an input block is keyed by its own answer id,
                                    // so one block can produce several entries.
                                    result.put(String.format(Locale.US, "page%d.answer%d.input", questionPage.getId(), answer.getId()), answer.getInput());
                                }
                            }
                        } else if (block instanceof SurveyMultilineInputBlock) {
                            SurveyMultilineInputAnswer answer = ((SurveyMultilineInputBlock) block).getAnswer();

                            // Сохраняем заполненное поле
                            if (answer.getInput() != null && !answer.getInput().isEmpty()) {
                                // The single multiline answer uses the same key pattern as other
                                // inputs, so its id shares one key space with the other answers on
                                // the page.
                                result.put(String.format(Locale.US, "page%d.answer%d.input", questionPage.getId(), answer.getId()), answer.getInput());
                            }
                        } else if (block instanceof SurveyVideoBlock) {
                            SurveyVideoBlock videoBlock = (SurveyVideoBlock) block;

                            // Добавляем признак воспроизведения ролика
                            if (videoBlock.isPlayed()) {
                                // Video blocks have no id, so the key uses the block's position on
                                // the page. Example: a video that is the third block of page 3
                                // gives "page3.videoBlock2.played". Reordering blocks in the
                                // script changes these keys and makes older saved state miss.
                                result.put(String.format(Locale.US, "page%d.videoBlock%d.played", questionPage.getId(), questionPage.getBlocks().indexOf(videoBlock)), "true");
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Expects keys in the format exportState writes and pages with the same ids and block order. A
     * missing key leaves the current value unchanged, and a present flag value other than "true"
     * sets it to false. Because export writes only true flags, importing exported state can set
     * flags but never clears ones already set.
     */
    public void importState(HashMap<String, String> state) {
        for (SurveyPage page : pages) {
            if (page instanceof SurveyQuestionPage) {
                SurveyQuestionPage questionPage = (SurveyQuestionPage) page;

                // Устанавливаем признак прокрутки страницы до конца
                String scrolledToBottom = state.get(String.format(Locale.US, "page%d.scrolledToBottom", questionPage.getId()));
                if (scrolledToBottom != null) {
                    // The scrolled flag is restored before the blocks, and the same rule applies
                    // to it: absent leaves the value as is, "true" sets it, any other text clears
                    // it.
                    questionPage.setScrolledToBottom(scrolledToBottom.equals("true"));
                }

                // Проставляем состояние для всех блоков
                if (questionPage.getBlocks() != null) {
                    for (SurveyBlock block : questionPage.getBlocks()) {
                        if (block instanceof SurveyCheckBlock) {
                            for (SurveyCheckAnswer answer : ((SurveyCheckBlock) block).getAnswers()) {
                                // Устанавливаем признак выбора
                                String checkedValue = state.get(String.format(Locale.US, "page%d.answer%d.checked", questionPage.getId(), answer.getId()));
                                if (checkedValue != null) {
                                    answer.setChecked(checkedValue.equals("true"));
                                }

                                // Если возможно введение свободного текста
                                if (answer.isAllowInput()) {
                                    // Вводим заполненные поля
                                    String inputValue = state.get(String.format(Locale.US, "page%d.answer%d.input", questionPage.getId(), answer.getId()));
                                    // Free text is restored only on answers that allow input; a
                                    // missing or empty value leaves the current text in place
                                    // rather than clearing it.
                                    if (inputValue != null && !inputValue.isEmpty()) {
                                        answer.setInput(inputValue);
                                    }
                                }
                            }
                        } else if (block instanceof SurveyRadioBlock) {
                            for (SurveyRadioAnswer answer : ((SurveyRadioBlock) block).getAnswers()) {
                                // Устанавливаем признак выбора
                                String checkedValue = state.get(String.format(Locale.US, "page%d.answer%d.checked", questionPage.getId(), answer.getId()));
                                if (checkedValue != null) {
                                    answer.setChecked(checkedValue.equals("true"));
                                }

                                // Если возможно введение свободного текста
                                if (answer.isAllowInput()) {
                                    // Вводим заполненные поля
                                    String inputValue = state.get(String.format(Locale.US, "page%d.answer%d.input", questionPage.getId(), answer.getId()));
                                    if (inputValue != null && !inputValue.isEmpty()) {
                                        answer.setInput(inputValue);
                                    }
                                }
                            }
                        } else if (block instanceof SurveyInputBlock) {
                            for (SurveyInputAnswer answer : ((SurveyInputBlock) block).getAnswers()) {
                                // Вводим заполненные поля
                                String inputValue = state.get(String.format(Locale.US, "page%d.answer%d.input", questionPage.getId(), answer.getId()));
                                if (inputValue != null && !inputValue.isEmpty()) {
                                    // Each field of an input block is restored independently by
                                    // its own answer id.
                                    answer.setInput(inputValue);
                                }
                            }
                        } else if (block instanceof SurveyMultilineInputBlock) {
                            SurveyMultilineInputAnswer answer = ((SurveyMultilineInputBlock) block).getAnswer();

                            // Вводим заполненное поле
                            String inputValue = state.get(String.format(Locale.US, "page%d.answer%d.input", questionPage.getId(), answer.getId()));
                            if (inputValue != null && !inputValue.isEmpty()) {
                                // As with the other inputs, an empty stored string is ignored
                                // instead of being written to the answer.
                                answer.setInput(inputValue);
                            }
                        } else if (block instanceof SurveyVideoBlock) {
                            SurveyVideoBlock videoBlock = (SurveyVideoBlock) block;

                            // The key is rebuilt from the block's current position, so it matches
                            // only if the block order is the same as when the state was exported.
                            String playedValue = state.get(String.format(Locale.US, "page%d.videoBlock%d.played", questionPage.getId(), questionPage.getBlocks().indexOf(videoBlock)));
                            if (playedValue != null) {
                                videoBlock.setPlayed(playedValue.equals("true"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the chain from the first page through getNextPage while each page reports complete,
     * and answers true only when the walk stops on a finish page. Redirects held by answers are
     * not followed. get(0) throws on an empty page list, which a survey built by fromScript never
     * has.
     */
    public boolean isSurveyComplete() {
        // Обходим страницы
        SurveyPage iteratingPage = pages.get(0);
        // The loop stops at the first page that is not complete or at a page with no next page.
        // Example: for question 1 → question 2 → finish 3 with page 2 unanswered, the walk stops
        // on page 2 and the result is false.
        while (iteratingPage.isPageComplete() && iteratingPage.getNextPage() != null) { // Идем по страницам, пока не встретим незаполненную
            iteratingPage = iteratingPage.getNextPage();
        }

        // Если дошли до страницы завершения - значит весь опрос пройден
        return iteratingPage instanceof SurveyFinishPage;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAllowBack() {
        return allowBack;
    }

    public boolean isAllowResume() {
        return allowResume;
    }

    /**
     * Returns the survey's own list rather than a copy, so changes made through it affect
     * exportState, importState and isSurveyComplete.
     */
    public ArrayList<SurveyPage> getPages() {
        return pages;
    }
}
