/*
 * Runs Job objects on a fixed thread pool sized to the processor count, reached through one lazily
 * built instance. Tagged jobs sit in a shared map only while their work runs. After that, any
 * callback set for that tag fires on the pool thread.
 */
package com.baidu.weipai.threadutil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Dispatcher {

	private ExecutorService jobDistributor;
	private static Map<String, Job> jobMap;
	private static Map<String, JobStateCallback> callbackMap;

	private Dispatcher() {
		int numCores = getNumCores();
		jobDistributor = Executors.newFixedThreadPool(numCores);
		jobMap = Collections.synchronizedMap(new HashMap<String, Job>());
		callbackMap = Collections
				.synchronizedMap(new HashMap<String, JobStateCallback>());
	}

	/**
	 * Volatile so the double-checked locking in getInstance hands other threads a fully built
	 * instance.
	 */
	private volatile static Dispatcher instance;

	public static final Dispatcher getInstance() {
		if (instance == null) {
			synchronized (Dispatcher.class) {
				if (instance == null) {
					instance = new Dispatcher();
				}
			}
		}
		return instance;
	}

	public void submitJob(Job job) {
		if (job != null) {
			jobDistributor.execute(new Runnable() {
				public void run() {
					job.doWork();
				}
			});
		}
	}

	public void submitJob(Job job, int delayInSecond) {

	}

	public void submitJobs(List<Job> jobs) {

	}

	public void submitJobWithTag(final String tag, final Job job) {
		if (job != null) {
			// Stored before queuing so the job can be found by tag at once; reusing a tag
			// overwrites the earlier entry.
			jobMap.put(tag, job);
			jobDistributor.execute(new Runnable() {
				public void run() {
					job.doWork();
					jobMap.remove(tag);
					// Callbacks are never removed from the map, so each later job with this tag
					// fires the same one again.
					if(null != callbackMap.get(tag)){
						callbackMap.get(tag).onJobFinished();
					}
				}
			});
		}
	}
	
	public void setJobFinishCallbackWithTag(String tag,JobStateCallback jobCallback){
		callbackMap.put(tag, jobCallback);
	}

	public Job getJobWithTag(String tag) {
		return jobMap.get(tag);
	}

	private int getNumCores() {
		return Runtime.getRuntime().availableProcessors();
	}

}
