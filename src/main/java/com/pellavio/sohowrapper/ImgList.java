/*
 * Fetches the HTML pages whose URLs arrive in the launching intent, collects the linked image
 * names ending in 512 or 1024 plus jpg, and lists the names for the chosen resolution. A name
 * shows in italics when its file is already in the Globals.getSd() directory and in bold when not.
 * A tap downloads a missing image and opens it in a viewer, and a long press offers download or
 * delete. The buttons download every listed image one at a time, and may gather the files into
 * Globals.Draw and start Animation. Network work runs in AsyncTasks, which raise waserror for the
 * UI thread to report.
 */
package com.pellavio.sohowrapper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

public class ImgList extends MyListActivity {
	/**
	 * Set when the parse loop stops because a count reached MAX_LIST; parseHtmlEnd reports it in a
	 * toast and clears it.
	 */
	private boolean maxl;
	/**
	 * Raised by onError, often from a background thread, and checked in the onPostExecute paths.
	 */
	private boolean waserror;
	/**
	 * Name of the selected image and the position in url of the page it came from, both set by
	 * setVarsImg.
	 */
	private String img;
	private int url_index;
	/**
	 * Parallel lists: img512.get(k) was found on url.get(index512.get(k)), and the 1024 pair works
	 * the same way, so each pair must grow together.
	 */
	private ArrayList<String> img512;
	private ArrayList<String> img1024;
	private ArrayList<Integer> index512;
	private ArrayList<Integer> index1024;
	private TextView thead;
	/**
	 * Cap on each resolution list; parseJpg512 and parseJpg1024 stop adding once it is reached.
	 */
	public final long MAX_LIST=9999;
	private ListView listView;
	private int index;
	/**
	 * Lets onCreateContextMenu add an item only after a long press, and stops a second long press
	 * from opening the menu again while one is open.
	 */
	private boolean longPressed;
	private ProgressDialog dialog;
	/**
	 * 512 or 1024; selects which list is shown, counted and downloaded.
	 */
	private int res;
	/**
	 * When true, the delete dialog finishes the activity after any answer.
	 */
	private boolean exit=false;
	private ArrayList<String> url;
	private String type;
	/**
	 * Set to false by getFlag when any listed file exists on storage, and back to true only by
	 * removeAllPerDay.
	 */
	private boolean isclean=true;
	private boolean dwnani=false;
	/**
	 * Position of the next item in the batch download; it is advanced on the background thread.
	 */
	private int cur_i=0;
	private int typeimg;
	private Handler h;
	/**
	 * Whether openImage runs after a single download.
	 */
	private boolean show=false;
	/**
	 * When true, batch downloads collect no files and start no animation.
	 */
	private boolean not_anim=false;
	/**
	 * imageDownload fetches a missing file only while this is true; otherwise it returns null for
	 * missing files.
	 */
	private boolean dwn_anim=false;
	private Button animateDwnButton;
	private Button animateAllButton;
	private Button downloadAllButton;
	private Button removeAllButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The lists are created before super.onCreate so they exist when onRestoreInstanceState
		// and onResume read them.
		img512=new ArrayList<String>();
		img1024=new ArrayList<String>();
		url= new ArrayList<String>();
		index512 = new ArrayList<Integer>();
		index1024 = new ArrayList<Integer>();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.head);
		animateDwnButton=findViewById(R.id.btn_1);
		animateAllButton=findViewById(R.id.btn_2);
		downloadAllButton=findViewById(R.id.btn_3);
		removeAllButton=findViewById(R.id.btn_4);
		// Reads the count from "urlsize", then reads each URL from "url_0", "url_1" and so on.
		// Without extras, url stays empty and type stays null.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			int size = b.getInt("urlsize");
			for (int i=0; i<size; i++){
				url.add(b.getString("url_"+Integer.toString(i)));
			}
			type=b.getString("type");
			typeimg=b.getInt("typeimg");
		}
		// Creates the storage directory if it is missing. If it still does not exist, the error
		// dialog finishes the activity when closed.
		if (!new File(Globals.getSd()).isDirectory()){
			new File(Globals.getSd()).mkdir();
			if (!new File(Globals.getSd()).isDirectory())onNoneSd();
		}
		h = new Handler();
		thead=findViewById(R.id.tw);
		// Any value other than 512 or 1024 gives no rows, because listUpdate only fills for those
		// two.
		res=Globals.Config.getRes();
		topicUpdate();
		listView=getListView();
		registerForContextMenu(listView);
		// Returning true consumes the long press, so the item click listener does not also fire.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> av, View v,
					int pos, long id) {
				if (!longPressed){
					longPressed=true;
					openCtxMenu(pos);
				}
				return true;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, 
									int pos, long id) {
					onListClick(pos);
			}
		});
		
		animateDwnButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				animateDwn();	
			}	
		});
		animateAllButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				animateAll();	
			}	
		});
		downloadAllButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				downloadAll();	
			}	
		});
		
		removeAllButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				removeAll();	
			}	
		});
		addAdMob(ImgList.this);
	}
	/**
	 * Any exception, including a missing adLayout, is swallowed so that an ad failure leaves the
	 * activity running. c must be a MyListActivity for the cast to work.
	 */
	private void addAdMob(Context c){		
		try{
			  AdView adView = new AdView(c);
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.SMART_BANNER);
				LinearLayout layout = ((MyListActivity)c).findViewById(R.id.adLayout);
				layout.addView(adView);
				AdRequest request = new AdRequest.Builder().build();
				adView.loadAd(request);
		}catch(Exception e){
		}
		
	}
	/**
	 * Fetches every missing file without animating.
	 */
	private void downloadAll(){
		dwn_anim=true;
		not_anim=true;
		buildAnimate();
	}
	/**
	 * Fetches missing files and animates everything that ends up on storage.
	 */
	private void animateAll(){
		dwn_anim=true;
		not_anim=false;
		buildAnimate();
	}
	/**
	 * With dwn_anim false, imageDownload returns only files already stored, so only those are
	 * animated and nothing is fetched.
	 */
	private void animateDwn(){
		not_anim=false;
		dwn_anim=false;
		buildAnimate();
	}
	/**
	 * exit is cleared so that answering the dialog keeps the activity open.
	 */
	private void removeAll(){
		if (!isclean){
			exit=false;
			removeAllMsg();
		}else{
			makeText(getString(R.string.isclean));
		}
	}
	/**
	 * The selection is set before the menu opens so that onCreateContextMenu can use img as the
	 * header.
	 */
	private void openCtxMenu(int i){
		this.index=i;
		setVarsImg(this.index);
		openContextMenu(getListView());
	}
	/**
	 * The single entry depends on whether the file is on storage. longPressed is reset either way
	 * so a later long press works.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (longPressed){
			menu.setHeaderTitle(img);
			if (isCurImgExist())menu.add(Menu.NONE, v.getId(), Menu.NONE, getString(R.string.delete));
				else menu.add(Menu.NONE, v.getId(), Menu.NONE, getString(R.string.download));
		}
		longPressed=false;
	}

	/**
	 * Both entries share v.getId(), so the choice is told apart by its title. Download sets show
	 * false, so the file is stored but not opened.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (getString(R.string.download).contentEquals(item.getTitle())) {
			show=false;
			dwn_anim=true;
			getPhoto(index);
		} else if (getString(R.string.delete).contentEquals(item.getTitle())) {
			deleteCurImg();
		} 
		return true;
	}

	/**
	 * A non-empty list for the current resolution, e.g. after a state restore, skips the fetch.
	 * So does a fetch already started. Otherwise a spinner shows and the parse starts after twice
	 * Globals.WAIT.
	 */
	@Override
	public void onResume(){
		super.onResume();
		if (((res==512)&&(img512.size()>0))||
				((res==1024)&&(img1024.size()>0))||
				(parseHtmlTask.getStatus()!=AsyncTask.Status.PENDING))return ;
		NetShowDialog();
		h.postDelayed(parseHtml, Globals.WAIT*2);
	}
	/**
	 * For example, type "EIT" at 512 with 37 names gives "EIT - 512x512 (37)".
	 */
	private void topicUpdate(){
		int s;
		if (this.res==512) s=img512.size(); else s=img1024.size();
		thead.setText(type+" - "+Integer.toString(res)+"x"+Integer.toString(res)+" ("+Integer.toString(s)+")");
	}
	/**
	 * Runs on a background thread and fetches each URL in order, testing every line against both
	 * patterns. Each pattern adds at most one name per line, and the name is tagged with the page
	 * index i. A failed request or entity sets the flag and returns, which keeps the names found
	 * so far. A read or close error sets the flag but goes on to the next URL. The counts add up
	 * across pages. For example, 9998 names followed by one more reaches 9999, which sets maxl and
	 * skips the remaining URLs.
	 */
	private void parseHtml(){
		this.maxl=false;
		int m512 = 0;
		int m1024 = 0;
		for (int i=0; i<url.size(); i++){
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url.get(i));
			HttpResponse response;
			try {
				response = client.execute(request);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				onError(false);
				return ;
			} catch (IOException e) {
				e.printStackTrace();
				onError(false);
				return ;
			}

			InputStream in;
			try {
				in = response.getEntity().getContent();
			}
			catch ( NullPointerException e) {
				e.printStackTrace();
				onError(false);
				return ;
			}
			catch ( IllegalStateException e) {
				e.printStackTrace();
				onError(false);
				return ;
			}
			catch (IOException e) {
				e.printStackTrace();
				onError(false);
				return ;
			}
			// Decodes with the platform default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			try {
				while((line = reader.readLine()) != null){
					if (parseJpg512(line, i)){
						m512++;
					} ; 
					if (parseJpg1024(line, i)){
						m1024++;
					} ;
				}
			} catch (IOException e) {
				e.printStackTrace();
				onError(false);
			}
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				onError(false);
			}
			if ((m1024>=this.MAX_LIST)|(m512>=this.MAX_LIST)){
				this.maxl=true;
				break;
			}
		}
	}
	/**
	 * Posted from onResume. An AsyncTask can be executed only once, which is why onResume checks
	 * that the task is still PENDING.
	 */
	Runnable parseHtml = new Runnable() {
		public void run() {
			parseHtmlTask.execute();
		}
	};
	AsyncTask<Void, Void, Void> parseHtmlTask = new AsyncTask<Void, Void, Void>() {
		@Override
		protected Void doInBackground(Void... url) {
			parseHtml();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			parseHtmlEnd();	
		}

	};
	/**
	 * On error, showError hides the spinner and shows the dialog. Otherwise NetHideDialog fills
	 * the list, and an empty 512 or 1024 list brings up the nothing-found dialog, which finishes
	 * the activity when closed.
	 */
	private void parseHtmlEnd(){
		if (this.waserror) showError(); else {
			NetHideDialog();
			if (this.maxl) makeText(getString(R.string.maxlist)+" "+Long.toString(this.MAX_LIST));
			this.maxl=false;
			if (img512.size()<1) onNoneData();
			if (img1024.size()<1) onNoneData();
			topicUpdate();
		}
	}
	/**
	 * Builds the download URL as u + i and the target as Globals.getSd() + i. An existing file is
	 * returned with no network use. A missing file is fetched only while dwn_anim is true and
	 * returns null otherwise. The whole body is buffered in memory byte by byte before it is
	 * written. Any exception gives null and sets the error flag.
	 */
	private File imageDownload(String u, String i){
		File file=null;
		try{
		file=new File(Globals.getSd()+i);
		if (!isInSd(file)) return null;
		if(!file.exists()){

			if (dwn_anim){
				URL ur = new URL(u+i);
				URLConnection ucon = ur.openConnection();
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
		           
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int current = 0;
				try {
					while ((current = bis.read()) != -1) {
						baf.append(current);
					}
				} finally {
					bis.close();
				}

	            FileOutputStream fos = new FileOutputStream(file);
	            try {
	            	fos.write(baf.toByteArray());
	            } finally {
	            	fos.close();
	            }
				return file;	
			}
			else file=null;}
		}catch (Exception e){
			file=null;
			onError(false);
		}
		return file;
		
	}
	/**
	 * Compares canonical paths, with the directory followed by a separator as the prefix. For a
	 * directory D, the name "../a.jpg" resolves outside D and is refused, and D itself fails too.
	 * An IOException also refuses.
	 */
	private boolean isInSd(File file){
		try {
			String root = new File(Globals.getSd() + ".").getCanonicalPath();
			return file.getCanonicalPath().startsWith(root + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Ignores the name; every row uses the icon passed in the intent.
	 */
	private int getIcon(String f){
		return this.typeimg;
	}
	/**
	 * Besides formatting the row, it sets isclean to false when the file exists.
	 */
	private String getFlag(String f){
		String s;
		if (new File(Globals.getSd()+f).exists()){
			isclean=false;
			s="<i>"+f+"</i>";
		}else s="<b>"+f+"</b>";
		return s;
	}
	/**
	 * Rebuilds the rows from the list for the current resolution. Through getFlag it can only turn
	 * isclean false, never back to true.
	 */
	@Override
	protected void listUpdate(){
		listClear();
		if (this.res==512){
			for (int i=0; i<img512.size(); i++){
				listAdd(getFlag(img512.get(i)),this.getIcon(img512.get(i)));
			}
		}
		if (this.res==1024){
			for (int i=0; i<img1024.size(); i++){
				listAdd(getFlag(img1024.get(i)),this.getIcon(img1024.get(i)));
			}
		}
		super.listUpdate();
	}
	/**
	 * The pattern needs href=" and then the shortest run of non-quote characters ending in 512,
	 * any single character and jpg. For example, href="a/b_512.jpg" captures "a/b_512.jpg". find()
	 * takes only the first match on the line.
	 */
	private boolean parseJpg512(String line, int i){
		if (img512.size()<MAX_LIST){
			Pattern pattern = Pattern.compile("href=\"([^\"]*?512.jpg)");
			Matcher m = pattern.matcher(line);
			if (m.find()) {
				img512.add(m.toMatchResult().group(1));
				index512.add(i);
				return true;
			} else return false;
		}
		else return false;
	}
	/**
	 * Same as parseJpg512, for names ending in 1024.
	 */
	private boolean parseJpg1024(String line, int i){
		if (img1024.size()<MAX_LIST){
			Pattern pattern = Pattern.compile("href=\"([^\"]*?1024.jpg)");
			Matcher m = pattern.matcher(line);
			if (m.find()) {
				img1024.add(m.toMatchResult().group(1));
				index1024.add(i);
				return true;
			} else return false;
		}
		else return false;
	}
	/**
	 * Needs dialog to have been built by NetShowDialog or dwnMsg. It also refreshes the list so
	 * that newly stored files show as italic.
	 */
	public void NetHideDialog(){
		dialog.dismiss();
		listUpdate();
	}
	/**
	 * Replaces the dialog field with a spinner that the back key cannot close.
	 */
	public void NetShowDialog(){
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(getString(R.string.loading));
		dialog.setCancelable(false);
		dialog.show();
	}
	/**
	 * Background code passes false and only flags the error. The flag is reported and cleared by
	 * showError on the UI thread.
	 */
	private void onError(boolean b){
		this.waserror=true;
		if (b) showError();
	}
	/**
	 * Does nothing unless the flag is set, and always clears it.
	 */
	private void showError(){
		if (this.waserror){
			NetHideDialog();
			errorMsg(getString(R.string.neterror));
		}
		this.waserror=false;
	}
	private void onNoneData(){
		errorMsg(getString(R.string.nothingfound));
	}
	private void onNoneSd(){
		errorMsg(getString(R.string.sderror));
	}
	/**
	 * Closing the dialog with its button or with back finishes the activity, so every message sent
	 * here ends the screen.
	 */
	private void errorMsg(String msg){
		 DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        	 @Override
	            public void onClick(DialogInterface dialog, int which) {
	                switch (which){

                    case DialogInterface.BUTTON_NEGATIVE:
                    	finish();
                        break;
	                }
	            }
	        };
	      DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            	finish();
	            }
	        };
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setIcon(R.drawable.transmit_error);
	        builder.setTitle(getString(R.string.app_name));
	        builder.setOnCancelListener(dialogCancelListener);
	        builder.setMessage(msg)
	        		.setNegativeButton(android.R.string.cancel, dialogClickListener)
	        		.show();
	}
	/**
	 * Yes runs the deletion after Globals.WAIT and finishes the activity when exit is set. No or
	 * back finish only when exit is set.
	 */
	private void removeAllMsg(){
		 DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        	 @Override
	            public void onClick(DialogInterface dialog, int which) {
	                switch (which){
	                case DialogInterface.BUTTON_POSITIVE:
	                	Runnable d = new Runnable(){
	        				@Override
	        				public void run() {
								removeAllPerDay();
								if (exit)finish();
								makeText(getString(R.string.cleared));
								listUpdate();
	        			}
	            	};
	            	h.removeCallbacks(d);
	            	h.postDelayed(d, Globals.WAIT);
	                    	break;

	                    case DialogInterface.BUTTON_NEGATIVE:
	                    	if (exit) finish();
	                        break;

	                }
	            }
	        };
	      DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            	if (exit) finish();
	            }
	        };
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setIcon(R.drawable.warning);
	        builder.setTitle(getString(R.string.app_name));
	        builder.setMessage(getString(R.string.delq))
	        		.setPositiveButton(R.string.yes, dialogClickListener)
	        		.setNegativeButton(R.string.no, dialogClickListener)
	        		.setOnCancelListener(dialogCancelListener)
	        		.show();
	}
	@Override
	public void onStop(){
		super.onStop();
	}
	private void makeText(String text){
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
    /**
     * Back with stored files open the delete dialog through ActExit, and the activity then
     * finishes whatever the answer. With no stored files, back works as usual.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !isclean) {
        	ActExit();
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	private void ActExit(){
		exit=true;
		removeAllMsg();
	}
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.res, menu);
		return true;
	}
    /**
     * Switching resolution stores the choice in Globals.Config and redraws the header and list.
     * Home follows the same exit rule as the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.item512:
        	res=512;
        	Globals.Config.setRes(res);
        	topicUpdate();
        	listUpdate();
            break;
        case R.id.item1024:
        	res=1024;
        	Globals.Config.setRes(res);
        	topicUpdate();
        	listUpdate();
            break;
        case android.R.id.home:
        	if (!isclean) ActExit(); else finish();
        	break;
        }
        return true;
    }
	/**
	 * i indexes the list for the current resolution, and a position out of range throws. Any other
	 * res leaves img and url_index unchanged.
	 */
	public void setVarsImg(int i){
		this.index=i;
		if (this.res==512) {
			this.img=img512.get(index);
			this.url_index=index512.get(index);
		}
		if (this.res==1024) {
			this.img=img1024.get(index);
			this.url_index=index1024.get(index);
		}
	}
	/**
	 * Deletes only inside the storage directory; the refresh shows the row in bold again.
	 */
	private void deleteCurImg(){
		File file=new File(Globals.getSd()+this.img);
		if (isInSd(file)) file.delete();
		listUpdate();
	}
	private boolean isCurImgExist(){
		File file=new File(Globals.getSd()+this.img);
		return file.exists();
	}
	/**
	 * show is set so the viewer opens after the download, and dwn_anim is set so the fetch is
	 * allowed.
	 */
	private void onListClick(int position){
		show=true;
		dwn_anim=true;
		listPosSave();
		setVarsImg(position);
		getPhoto(index);
	}
	/**
	 * Works from img and url_index as set by setVarsImg. A missing file shows the spinner and
	 * downloads after Globals.WAIT, while a stored file opens at once if show is set.
	 */
	private void getPhoto(int index){
		if (!isCurImgExist()){
			waserror=false;
			NetShowDialog();
			dialog.setMessage(getString(R.string.animload));
			h.postDelayed(DownloadFromUrl, Globals.WAIT);
		}else if (show) openImage();
	}
	/**
	 * Downloads in the background, then on the UI thread either reports the error or hides the
	 * spinner and opens the image when show is set.
	 */
	public Runnable DownloadFromUrl = new Runnable(){
			@Override
			public void run() {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						imageDownload(url.get(url_index),img);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						if (waserror) showError(); else {
						NetHideDialog();
						if (show)openImage();}
					}
				}.execute();
			}
	};
	private void openImage(){
		File file=new File(Globals.getSd()+this.img);
		Intent intent=new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "image/*");
		startActivity(intent);
	}
    /**
     * Each list is flattened into a size key plus one key per element, which
     * onRestoreInstanceState reads back. url, type and res come back from the intent and config in
     * onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	savedInstanceState.putInt("img512size", img512.size());
    	for (int i=0; i<img512.size(); i++)savedInstanceState.putString("img512_"+Integer.toString(i), img512.get(i));
    	savedInstanceState.putInt("img1024size", img1024.size());
    	for (int i=0; i<img1024.size(); i++)savedInstanceState.putString("img1024_"+Integer.toString(i), img1024.get(i));
    	
    	savedInstanceState.putInt("index512size", index512.size());
    	for (int i=0; i<index512.size(); i++)savedInstanceState.putInt("index512_"+Integer.toString(i), index512.get(i));
    	savedInstanceState.putInt("index1024size", index1024.size());
    	for (int i=0; i<index1024.size(); i++)savedInstanceState.putInt("index1024_"+Integer.toString(i), index1024.get(i));
    	savedInstanceState.putBoolean("isclean", isclean);
    	savedInstanceState.putBoolean("dwnani", dwnani);
    	savedInstanceState.putInt("cur_i", cur_i);
    	super.onSaveInstanceState(savedInstanceState);
    }
    /**
     * A restored non-empty list for the current resolution makes onResume skip the fetch.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        img512.clear();
        int size=savedInstanceState.getInt("img512size") ;
        for (int i=0; i<size; i++)img512.add(savedInstanceState.getString("img512_"+Integer.toString(i)));
        img1024.clear();
        size=savedInstanceState.getInt("img1024size");
        for (int i=0; i<size; i++) img1024.add(savedInstanceState.getString("img1024_"+Integer.toString(i)));
        
        index512.clear();
        size=savedInstanceState.getInt("index512size") ;
        for (int i=0; i<size; i++)index512.add(savedInstanceState.getInt("index512_"+Integer.toString(i)));
        index1024.clear();
        size=savedInstanceState.getInt("index1024size");
        for (int i=0; i<size; i++) index1024.add(savedInstanceState.getInt("index1024_"+Integer.toString(i)));
        isclean=savedInstanceState.getBoolean("isclean");
        cur_i=savedInstanceState.getInt("cur_i");
        dwnani=savedInstanceState.getBoolean("dwnani");
        topicUpdate();
        listUpdate();
    }
    /**
     * Deletes every listed file at both resolutions, not only the one shown.
     */
    private void removeAllPerDay(){
    	for (int i=0; i<img512.size(); i++){
    		File f=new File(Globals.getSd()+img512.get(i));
    		if(f.exists() && isInSd(f)) f.delete();
    	}
    	for (int i=0; i<img1024.size(); i++){
    		File f=new File(Globals.getSd()+img1024.get(i));
    		if(f.exists() && isInSd(f)) f.delete();
    	}
    	isclean=true;
    }
    /**
     * Progress runs from cur_i up to getN(). Cancel or back dismisses the dialog, and runAnimDwn
     * takes that as the signal to stop.
     */
    private void dwnMsg(){
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(getN());
		dialog.setProgress(cur_i);
		dialog.setTitle(getString(R.string.animload));
		dialog.setButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
			 @Override
             public void onClick(DialogInterface dialog, int whichButton) {
                 dialog.dismiss();
             }
		});
		dialog.setCancelable(true);
		dialog.show();
    }
    /**
     * When animating, Globals.Draw is replaced with a new list. With not_anim set, the existing
     * list is only cleared, so it must already exist.
     */
    private void buildAnimate(){
    	cur_i=0;
    	if (!not_anim)Globals.Draw = new ArrayList<File>();
    	Globals.Draw.clear();
		dwnMsg();
		runAnimDwn();
    }
    private int getN(){
    	return (res==512) ?
    			img512.size() :
    				(res==1024) ?
    						img1024.size() : 0;
    }
    /**
     * Each step is called from the previous task's onPostExecute, so downloads run one at a time.
     * For 3 items, cur_i goes 0, 1, 2, and at 3 the dialog closes and the animation starts if any
     * files were collected.
     */
    private void runAnimDwn(){
    	if (!dialog.isShowing()){
    		dwnani=false;
    		NetHideDialog();
    	}else if (cur_i<getN()){
				dialog.setProgress(cur_i);
				dwnani=true;
			h.postDelayed(downloadImagesPerDay, Globals.WAIT);
    	}else{
    		dwnani=false;
    		NetHideDialog();
    		if (!not_anim)if (Globals.Draw.size()>0){
    			startAnimation();
    		}else Toast.makeText(this, getString(R.string.nodwnimg), Toast.LENGTH_LONG).show();
    	}
    }
	/**
	 * Uses cur_i and then increments it. Only files that imageDownload returns, stored or newly
	 * fetched, go into Globals.Draw.
	 */
	private Runnable downloadImagesPerDay = new Runnable(){
			@Override
			public void run() {
				if (dwnani){
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						runAnimDwn();
					}
					@Override
					protected Void doInBackground(Void... params) {
						File b;
						if (res==512) {
							   b=imageDownload(url.get(index512.get(cur_i)),img512.get(cur_i));
							  if ((!not_anim)&&(b!=null)) Globals.Draw.add(b);
						}
						if (res==1024) {
							 b=imageDownload(url.get(index1024.get(cur_i)),img1024.get(cur_i));
								if ((!not_anim)&&(b!=null)) Globals.Draw.add(b);	
						}
						cur_i++;
						return null;
					}
				}.execute();
				}
			}
	};
	/**
	 * bigres is true for resolutions above 512, which means 1024 here.
	 */
	private void startAnimation(){
		if (res>512) Globals.bigres=true; else Globals.bigres=false;
		Intent myIntent = new Intent(ImgList.this,Animation.class);
		startActivity(myIntent);
		
	}

}
