package buba.electric.mobileelectrician.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.TypedValue;

import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.ResourceIds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageSearcher {
	private Context context;

	PageSearcher (Context con1) {
		context = con1;
	}

	public class SearchResult {
		private String title;
		private String text;

		SearchResult (String title, String text){
			this.title = title;
			this.text  = text;
		}
		public String getTitle() { 
			return title;
		}
		public String getText() {
			return text;
		}
	}

	private String pattern;
	private ArrayList<SearchResult> results = new ArrayList<SearchResult>();

	private static String readRawText (Context context, int resId) {
		InputStream inputStream = context.getResources().openRawResource(resId);
		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader, 8192);
		String line;
		StringBuilder text = new StringBuilder();
		try {
			while (( line = buffreader.readLine()) != null) {
				// Lines are rejoined with '\n', which stripTags later turns into spaces.
				text.append(line);
				text.append('\n');
			}
		} catch (IOException e) {
			return "";
		} finally {
			try {
				buffreader.close();
			} catch (IOException e) {}
		}
		return text.toString();
	}

	/**
	 * A resource with no match adds nothing, and any exception while building the snippet also
	 * drops it.
	 */
	private void addResult(String text, String title) {
			try {
			String snipped = extractSnippet(stripTags(text));
			if(!snipped.equals("")) {
			      SearchResult searchResult = new SearchResult(title, snipped);
			      this.results.add(searchResult);
			}
			} catch (Exception e) {}
	}
	
	private String extractSnippet(String text) {//ПОЛУЧЕНИЕ УРЕЗАННОГО ТЕКСТА
		Pattern p = Pattern.compile(pattern);
		Matcher matcher = p.matcher(text);

		if (matcher.find()) {
		    int beginIndex = 0;
		    int endIndex = 0;
			try {
				if(matcher.start() > 40) beginIndex = matcher.start() - 40;//КОГДА БОЛЬШЕ 40 СИМВОЛОВ ДО БОЛДА
				else beginIndex = 0;//МЕНЬШЕ 40 СИМВОЛОВ ДО БОЛДА, 
				if(matcher.start() - 1 < 0) beginIndex = 0;//ПРОВЕРЯЕМ НА ОТРИЦАТЕЛЬНОЕ ЗНАЧЕНИЕ

			      endIndex = matcher.end();
			      // Window is up to 40 characters before the match and 100 after it. For a match
			      // at 120–125 in a 1000-character text this gives substring(80, 225); near the
			      // end the window stops at the text length.
			      if (endIndex < (text.length()-100)) endIndex = matcher.end()+100;//БЕРЕМ НА 100 СИМВОЛОВ БОЛЬШЕ БОЛДА
			      else  endIndex = endIndex + (text.length()- matcher.end());//БЕРЕМ МЕНЬШЕ 100 СИМВОЛОВ
			} catch (Exception e) {}
			String s1 = text.substring(beginIndex, endIndex);
			String filename = "";//ЗАПИСЫВАЕМ НАЧАЛЬНЫЕ 50 СИМВОЛОВ ТЕКСТА ПЕРЕД РЕЗУЛЬТАТОМ ПОИСКА

			filename = text.substring(0, Math.min(50, text.length()));
			return "<b><i>"+filename+"</i></b>"+"..."+"<br /><br />"+"..."+s1+"...";
		} else return "";
	}

	private String stripTags(String text) {//ОЧИSТКА ТЕКСТА ОТ ТЭГОВ И ТД
		// Tags, &#160;, &nbsp; and newlines each become one space. The last step folds runs of two
		// or more spaces or tabs into one.
		Pattern p = Pattern.compile("<[^>]+>|&#160;|&nbsp;|\\n");
		Matcher m = p.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
		    m.appendReplacement(sb, " ");
		}
		m.appendTail(sb);
		String strippedText = sb.toString();
		return strippedText.replaceAll("[\\s&&[^\r?\n]]{2,}", " ");
	}
	
	/**
	 * ch_word adds word boundaries, and ch_reg drops (?i) to make matching case-sensitive.
	 * Example: "cable" with only ch_word on gives (?i)\bcable\b.
	 */
	private String buildPattern(String text) {//ПОИСК НАСТРОЕН С УЧЕТОМ ЗНАЧЕНИЙ ПРИ ОПЦИЯХ
		SharedPreferences searchPrefs = context.getSharedPreferences(context.getString(R.string.search_save_name), 0);
		boolean autoCh  = searchPrefs.getBoolean("ch_word", false);
		boolean regCh   = searchPrefs.getBoolean("ch_reg", false);
		if ((!autoCh) && (!regCh)) text="(?i)"+text;//НЕЧУВСТВИТЕЛЬНЫЙ ПОИСК
		else if (autoCh && !regCh) text="(?i)"+"\\b"+text+"\\b";//ПОИСК ЦЕЛОГО СЛОВА БЕЗ УЧЕТА РЕГИСТРА
		else if (!autoCh && regCh) text=text;//ЧУВСТВИТЕЛЬНАЯ РЕГИСТРОМ БУКВ
		else if (autoCh && regCh)  text="\\b"+text+"\\b";//ТОЧНЫЙ ПОИСК СЛОВА
		return text;
	}

	public ArrayList<SearchResult> search(String queryStr) {
		results.clear();
		queryStr = queryStr.replaceAll("[\\s&&[^\r?\n]]{2,}", " ").trim();//ЗАЧИSТКА STRING ОТ ПРОБЕЛОВ, ТАБУЛЯЦИИ И ЛИШНЕГО ТЕКСТА
		queryStr = queryStr.trim();
		// The query is used as regex syntax, not quoted, so characters such as . or * keep their
		// regex meaning.
		pattern = buildPattern(queryStr);
		Class<?> page = ResourceIds.Drawables.class;
		Field[] fields = page.getDeclaredFields();

		for(int i=0;i<fields.length;i++){
			String resourceName = fields[i].getName();//ПОЛУЧАЕМ НАЗВАНИЕ ФАЙЛА
			// Field names are taken as raw resource names. A name with no raw resource gives id 0,
			// getValue throws and the field is skipped.
			int resourceId = context.getResources().getIdentifier(resourceName,"raw",context.getPackageName());
			TypedValue value = new TypedValue();
			try {
                context.getResources().getValue(resourceId,value,true);
            } catch (Resources.NotFoundException e) {
                continue;
            }
			// value.string holds the resource's file path; only files ending in txt are searched.
			String[] txtFile = value.string.toString().split("/");
			if(txtFile[txtFile.length-1].endsWith("txt")) addResult(readRawText(context, resourceId), resourceName);//БОЕМ ТОЛЬКО СО СПРАВОЧНИКОМ
		}
		return results;
	}
}
