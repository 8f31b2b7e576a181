/*
 * Persists per-thread download progress as DownloadHistory rows through an ORMLite DAO, keyed by
 * download path and thread id. The constructor gets the DAO from a lazily fetched DBHelper. save
 * creates rows, update rewrites their lengths, getData reads them back into a thread-id-to-length
 * map, and delete removes a path's rows. getData, update and delete each load every row and filter
 * by path in memory.
 */
package com.baidu.weipai.api;

import android.content.Context;

import com.baidu.weipai.model.DBHelper;
import com.baidu.weipai.model.DownloadHistory;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileService {
	/**
	 * Set once in the constructor and used by all four data methods.
	 */
	Dao<DownloadHistory, Integer> dao;
	private DBHelper dbHelper;
	
	private Context mContext;
	public FileService(Context context){
		this.mContext = context;
		try {
			dao = getDBHelper().getDao(DownloadHistory.class);
		} catch (SQLException e) {
		}
	}

	 
	/**
	 * Fetches the helper from OpenHelperManager on the first call and caches it in dbHelper for
	 * later calls.
	 */
	protected DBHelper getDBHelper() {
        if (dbHelper == null) {
            dbHelper = OpenHelperManager.getHelper(mContext, DBHelper.class);
        }
        return dbHelper;
    }
	 
    /**
     * Returns the downloaded length per thread id for the given path.
     */
    public Map<Integer, Integer> getData(String path){
    	List<DownloadHistory> dList = new ArrayList<DownloadHistory>();
    	try {
			dList = dao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	Map<Integer, Integer> data = new HashMap<Integer, Integer>();
    	// Example: rows (A, thread 1, 300) and (B, thread 1, 50) give {1=300} for path A; if one
    	// thread id repeats, the row read last wins.
    	for (DownloadHistory d : dList) {
			if(d.getDownloadPath().equals(path)){
				data.put(d.getThreadId(), d.getDownloadLen());
			}
		}
    	 
        return data;
    }
 
 
    /**
     * Stores one record per thread id with its downloaded length.
     */
    public void save(String path, Map<Integer, Integer> map){
    	
    	
        // Each entry becomes a new row; existing rows for the path are not looked up here.
        Iterator<Map.Entry<Integer, Integer>> it = map.entrySet().iterator();
        while(it.hasNext()){
        	DownloadHistory DHis = new DownloadHistory();
        	DHis.setDownloadPath(path);
        	Map.Entry<Integer, Integer> entry = it.next();
        	DHis.setThreadId(entry.getKey());
        	DHis.setDownloadLen(entry.getValue());
        	
        	try {
        		dao.create(DHis);
			} catch (SQLException e) {
				e.printStackTrace();
			}
        }
        
    }
 
    /**
     * Updates the downloaded length of the matching thread records.
     */
    public void update(String path, Map<Integer, Integer> map){
        Iterator<Map.Entry<Integer, Integer>> it = map.entrySet().iterator();
        List<DownloadHistory> DHisList = new ArrayList<DownloadHistory>();
        while(it.hasNext()){
        	Map.Entry<Integer, Integer> entry = it.next();
			try {
				// The table is reread for each map entry, and the row with the same path and
				// thread id takes that entry's length.
				DHisList = dao.queryForAll();
				for (DownloadHistory DHis : DHisList) {
					if(DHis.getDownloadPath().equals(path) && DHis.getThreadId()==entry.getKey()){
							DHis.setDownloadLen(entry.getValue());
						}
					dao.update(DHis);
				} 
			} catch (SQLException e) {
				e.printStackTrace();
			}
        }
    }
 
    /**
     * Removes all records of the given path.
     */
    public void delete(String path){
    	List<DownloadHistory> DHisList = new ArrayList<DownloadHistory>();
    	try {
			DHisList = dao.queryForAll();
			for (DownloadHistory DHis : DHisList) {
				// Only rows whose stored path equals the argument are removed.
				if (DHis.getDownloadPath().equals(path)) {
					dao.delete(DHis);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
 
}
