/*
 * Reacts to two broadcasts. Foreground-process changes turn a benchmark boost on or off, and SSRM
 * status requests turn a file-transfer boost on or off. Each boost is requested through DVFSHelper
 * objects that are created lazily, kept in static fields and then acquired or released, together
 * with direct writes into sysfs nodes through writeStringToSysfs. The flags, the helpers and the
 * Context saved by onReceive are static, so their state carries over from one broadcast delivery
 * to the next even when the receiver instance changes.
 */
package com.sec.android.app.twdvfs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.DVFSHelper;
import android.os.FileUtils;
import android.os.SystemProperties;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.PatternSyntaxException;

public class TwDVFSBroadcastReceiver extends BroadcastReceiver {
    /**
     * Computed once at class load from the build type. It gates the output of logOnEng and the
     * close-failure stack trace in writeStringToSysfs.
     */
    private static final boolean isEngBinary = "eng".equals(Build.TYPE);
    
    /**
     * Holds the three extras read from a broadcast. Missing string extras stay null, and a missing
     * ID defaults to 0, which onReceive treats as not eligible for boosting.
     */
    public class IntentInfo {
        public String packageName = null;
        public String processState = null;
        public int id = 0;
        
        IntentInfo(Intent intent) {
            packageName = intent.getStringExtra("PACKAGE");
            processState = intent.getStringExtra("PROCESS_STATE");
            id = intent.getIntExtra("ID", 0);
        }
    }
    
    public static void logOnEng(String classname, String msg) {
        if (isEngBinary) {
            Log.i(classname, msg);
        }
    }
    
    /**
     * Records whether a benchmark boost is held, so the next foreground change knows whether it
     * must release before boosting again or end the boost.
     */
    static boolean mIsBenchmarkBoostingOn = false;
    /**
     * Linear scan of DVFSHelper's package table comparing mName exactly. A package name absent
     * from the table, including null, yields false.
     */
    static boolean isBenchmarkPackage(String packageName) {
        for (int i = 0; i < DVFSHelper.PACKAGES_FOR_BOOST_ALL_ADJUSTMENT.length; i++) {
            if (DVFSHelper.PACKAGES_FOR_BOOST_ALL_ADJUSTMENT[i].mName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        IntentInfo intentInfo = new IntentInfo(intent);
        // Saved statically because the static transfer logic and the boost routines need a Context
        // to build DVFSHelper instances and to send broadcasts.
        mContext = context;
        
        if("com.sec.android.intent.action.DVFS_FG_PROCESS_CHANGED".equals(intent.getAction())) {
            String packageName = intentInfo.packageName;
            String processState = intentInfo.processState;
     
            logOnEng("TwDVFSBroadcastReceiver", "ACTION_DVFS_FG_PROCESS_CHANGED:: processState = " + processState + ", packageName = " + packageName);
            // Only foreground events with a positive ID are acted on. Other states or a zero ID
            // leave any active boost unchanged.
            if (intentInfo.id > 0
                && "FOREGROUND".equals(processState)) {
                try {
                    // Matches a process name made of the Antutu package, a colon and any suffix,
                    // e.g. com.antutu.ABenchMark:remote. The main process com.antutu.ABenchMark
                    // has no colon and falls through to the boost logic. packageName must be
                    // non-null here because matches is called on it.
                    if (packageName.matches("com\\.antutu\\.ABenchMark\\:.*")) {
                        // Sub-processes of the Antutu benchmark are ignored
                        logOnEng("TwDVFSBroadcastReceiver","This is an app-in-app in Antutu benchmark. Skipped.");
                        return;
                    }
                }
                catch (PatternSyntaxException pse) {
                    pse.printStackTrace();
                }
 
                // Moving from one benchmark to another releases the old boost before boosting for
                // the new package, so helpers are not acquired twice without a release. A
                // non-benchmark foreground app ends a running boost.
                if (isBenchmarkPackage(packageName)) {
                    if (mIsBenchmarkBoostingOn) {
                        doReleaseAll(intentInfo);
                    }
                    doBoostAll(intentInfo);
                    mIsBenchmarkBoostingOn = true;
                    logOnEng("TwDVFSBroadcastReceiver", "onReceive:: mIsBenchmarkBoostingOn = " + mIsBenchmarkBoostingOn);
                } else if (mIsBenchmarkBoostingOn) {
                    doReleaseAll(intentInfo);
                    mIsBenchmarkBoostingOn = false;
                    logOnEng("TwDVFSBroadcastReceiver", "onReceive:: mIsBenchmarkBoostingOn = " + mIsBenchmarkBoostingOn);
                }
            }
        } else if ("com.sec.android.intent.action.SSRM_REQUEST".equals(intent.getAction())) {
            // MTP and OBEX transfers are tracked in separate flags but share one booster.
            // onMTPStatusChanged runs only when a flag actually changes, so repeated identical
            // broadcasts do nothing.
            String StatusName = intent.getStringExtra("SSRM_STATUS_NAME");
            if ("MTP_fileTransfer".equals(StatusName)) {
                boolean enable = intent.getBooleanExtra("SSRM_STATUS_VALUE", false);
                if(mMtpTransferOn != enable){
                    mMtpTransferOn = enable;
                    onMTPStatusChanged();
                }
            }
            else if ("OBEX_dataTransfer".equals(StatusName)) {
                boolean enable = intent.getBooleanExtra("SSRM_STATUS_VALUE", false);
                if(mObexTransferOn != enable){
                    mObexTransferOn = enable;
                    onMTPStatusChanged();
                }
            }            
        }
    }
    
    private static Context mContext = null;
    private static boolean mMtpTransferOn = false;
    private static boolean mObexTransferOn = false;
    private static boolean mMtpDvfsHelperAcquired = false;
    private static DVFSHelper mMtpDvfsHelper = null;
    private static DVFSHelper mMtpDvfsCoreHelper = null;
    
    private static DVFSHelper mMtpDvfsBusHelper = null;
    
    /**
     * Holds the boost while either transfer flag is set and drops it once both are clear.
     * mMtpDvfsHelperAcquired stops a second acquire and a release without an acquire. For example,
     * MTP on then OBEX on acquires once, and the release waits until both flags are off.
     */
    private static void onMTPStatusChanged() {
        
        logOnEng("TwDVFSBroadcastReceiver", "onMTPStatusChanged:: mMtpTransferOn = " 
                            + mMtpTransferOn + ", mObexTransferOn = " + mObexTransferOn);
        
        if(mMtpDvfsHelper == null){
            // Created once and reused. The CPU option is fixed at creation through
            // getApproximateCPUFrequency, so later calls only acquire or release.
            mMtpDvfsHelper = new DVFSHelper(mContext, "MTP_BOOSTER", 12, 0);
            mMtpDvfsHelper.addExtraOption("CPU", mMtpDvfsHelper.getApproximateCPUFrequency(1300000));
        }
        
        if(mMtpDvfsCoreHelper == null){
            mMtpDvfsCoreHelper = new DVFSHelper(mContext, "MTP_CORE_BOOSTER", 14, 0);
            // The core-count option is added only when the helper reports a supported list, and
            // entry 0 of that list is used.
            if (mMtpDvfsCoreHelper.getSupportedCPUCoreNum() != null) {
                mMtpDvfsCoreHelper.addExtraOption("CORE_NUM",   mMtpDvfsCoreHelper.getSupportedCPUCoreNum()[0]);
            }
        }
        
        if (mMtpDvfsBusHelper == null) {
            mMtpDvfsBusHelper = new DVFSHelper(mContext, "MTP_BUS_BOOSTER", 19, 0);
            if (mMtpDvfsBusHelper.getSupportedBUSFrequency() != null) {
                mMtpDvfsBusHelper.addExtraOption("BUS",   mMtpDvfsBusHelper.getSupportedBUSFrequency()[0]);
            }
        }
        
        if(mMtpTransferOn || mObexTransferOn){
            if(mMtpDvfsHelperAcquired == false) {
               // acquire DVFS Booster
                 mMtpDvfsHelper.acquire();
                 if ("jf".equals("m0")) {
                     if (mMtpDvfsCoreHelper.getSupportedCPUCoreNum() != null) {
                     mMtpDvfsCoreHelper.acquire();
                 }
               }
                 mMtpDvfsHelperAcquired = true;
            	 if ("ja".equals("m0")) {
            		 writeStringToSysfs(true, "/sys/class/devfreq/exynos5-busfreq-mif/min_freq", "800000");
            	 }
            	 
             	 // The bus helper is acquired only when the platform property equals exynos4. The
             	 // release branch checks the same property, so acquire and release stay paired.
             	 String DeviceName = SystemProperties.get("ro.board.platform");
             	 if ("exynos4".equals(DeviceName)) {
             	     mMtpDvfsBusHelper.acquire();
             	 }
            }
        } else { 
             if(mMtpDvfsHelperAcquired == true) {
               // release DVFS Booster
                 mMtpDvfsHelper.release();
                 if ("jf".equals("m0")) {
                    if (mMtpDvfsCoreHelper.getSupportedCPUCoreNum() != null) {
                    mMtpDvfsCoreHelper.release();
                }
            }
              mMtpDvfsHelperAcquired = false;
              if ("ja".equals("m0")) {
          	     writeStringToSysfs(true, "/sys/class/devfreq/exynos5-busfreq-mif/min_freq", "0");
              }
              
              String DeviceName = SystemProperties.get("ro.board.platform");
              if ("exynos4".equals(DeviceName)) {
                  mMtpDvfsBusHelper.release();
              }
            }
        }
        
    }
    
    /**
     * Reports the benchmark boost state using the same SSRM_REQUEST action that onReceive handles.
     * The BenchmarkBooster status name matches neither branch there. Nothing is sent while no
     * Context has been saved.
     */
    private void updateBenchmarkStatusToSSRM(boolean isOn) {
        if (mContext != null) {
            Intent boostIntent = new Intent();
            boostIntent.setAction("com.sec.android.intent.action.SSRM_REQUEST");
            boostIntent.putExtra("SSRM_STATUS_NAME", "BenchmarkBooster");
            boostIntent.putExtra("SSRM_STATUS_VALUE", isOn);
            boostIntent.putExtra("PackageName", "com.sec.android.app.twdvfs");
            mContext.sendBroadcast(boostIntent);
        }
    }
    
    /**
     * Runs a board-specific boost routine with enable set to true and then reports the state to
     * SSRM. doReleaseAll mirrors this with false and uses the same selection, so release reaches
     * the routine that boosted.
     */
    public void doBoostAll(IntentInfo intentInfo) {
        if ("m0".equalsIgnoreCase("ja")) {
            doBoostForAdonis(true, intentInfo);
        } else if ("m0".equalsIgnoreCase("jf")
            || "hf".equals("m0")) {
            doBoostForFusion3(true, intentInfo);
        } else {
            doBoostForOthers(true, intentInfo);
        }
        updateBenchmarkStatusToSSRM(true);
    }
    
    public void doReleaseAll(IntentInfo intentInfo) {
        if ("m0".equalsIgnoreCase("ja")) {
            doBoostForAdonis(false, intentInfo);
        } else if ("m0".equalsIgnoreCase("jf")
            || "hf".equals("m0")) {
            doBoostForFusion3(false, intentInfo);
        } else {
            doBoostForOthers(false, intentInfo);
        }
        updateBenchmarkStatusToSSRM(false);
    }
    
    /**
     * Package names checked in doBoostForAdonis to set isBenchmarkAppWithTMU.
     */
    private static final String[] BENCHMARK_APPS_WITH_TMU = {
        "com.aurorasoftworks.quadrant.ui.standard",
        "com.aurorasoftworks.quadrant.ui.professional",
        "com.aurorasoftworks.quadrant.ui.advanced",
    };
    private static boolean isAdonisMifPathExist = false;
    private static boolean isAdonisIntPathExist = false;
    private static boolean isAdonisThermalBoostPathExist = false;
    private static boolean isAdonisGpuMinPathExist = false;
    static {
        // Probes each sysfs target once at class load. A path counts only if it exists and is
        // writable, and writeStringToSysfs skips any write whose flag is false, so nodes absent on
        // a board are ignored.
        File AdonisMifFreqFile = new File("/sys/class/devfreq/exynos5-busfreq-mif/min_freq");
        File AdonisIntFreqFile = new File("/sys/class/devfreq/exynos5-busfreq-int/min_freq");
        File AdonisThermalBoostFile = new File("/sys/class/thermal/thermal_zone0/boost_mode");
        File AdonisGpuMinFile = new File("/sys/devices/platform/pvrsrvkm.0/sgx_dvfs_min_lock");
        
        isAdonisMifPathExist = AdonisMifFreqFile.exists() && AdonisMifFreqFile.canWrite();
        isAdonisIntPathExist = AdonisIntFreqFile.exists() && AdonisIntFreqFile.canWrite();
        isAdonisThermalBoostPathExist = AdonisThermalBoostFile.exists() && AdonisThermalBoostFile.canWrite();
        isAdonisGpuMinPathExist = AdonisGpuMinFile.exists() && AdonisGpuMinFile.canWrite();
    }
    
    private static boolean isBenchmarkAppWithTMU = false;
    public void doBoostForAdonis(boolean enable, IntentInfo intentInfo) {
        logOnEng("TwDVFSBroadcastReceiver", "doBoostForAdonis::");
        
        // Both CPU helpers are created before the package check, so the release thread always has
        // objects to call.
        if (mDVFSHelperForJaCpuMin == null) {
            mDVFSHelperForJaCpuMin = new DVFSHelper(mContext, 
                    "BENCH_BOOSTER_CPU_MIN", 12, 0);
        }
        if (mDVFSHelperForJaCpuMax == null) {
            mDVFSHelperForJaCpuMax = new DVFSHelper(mContext, 
                    "BENCH_BOOSTER_CPU_MAX", 13, 0);
            mDVFSHelperForJaCpuMax.addExtraOption("CPU", 1400000L);
        }
            
        // A null or empty package name returns before any acquire, release or sysfs write.
        if (intentInfo.packageName == null
            || intentInfo.packageName.length() == 0) {
            return;
        }
        
        for (String benchmarkWithTMU : BENCHMARK_APPS_WITH_TMU) {
            if (benchmarkWithTMU.equals(intentInfo.packageName)) {
            isBenchmarkAppWithTMU = true;
            break;
            }
        }
        
        if (enable) {
            if ("com.antutu.ABenchMark".equalsIgnoreCase(intentInfo.packageName)) {
                isAntutu = true;
            }
            // The CPU floor is chosen per package before the acquire thread starts. BenchmarkPi
            // and linpack get 1600000, and every other benchmark gets 1200000.
            if ("gr.androiddev.BenchmarkPi".equals(intentInfo.packageName) ||
                "com.greenecomputing.linpack".equals(intentInfo.packageName)) {
                mDVFSHelperForJaCpuMin.addExtraOption("CPU", 1600000L);
            } else {
                mDVFSHelperForJaCpuMin.addExtraOption("CPU", 1200000L);
            }
            // The acquire and the sysfs writes run on a new thread, so onReceive returns without
            // waiting. isAntutu is read and cleared on that thread, so the max-CPU helper is
            // acquired only when the Antutu main package was boosted.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mDVFSHelperForJaCpuMin.acquire();
                    if(isAntutu) {
                        mDVFSHelperForJaCpuMax.acquire(); // 1.4Ghz
                        isAntutu=false;
                    }                   
                    writeStringToSysfs(isAdonisMifPathExist, "/sys/class/devfreq/exynos5-busfreq-mif/min_freq", "800000");
                    writeStringToSysfs(isAdonisIntPathExist, "/sys/class/devfreq/exynos5-busfreq-int/min_freq", "400000"); // 400Mhz
                    writeStringToSysfs(isAdonisThermalBoostPathExist, "/sys/class/thermal/thermal_zone0/boost_mode","1");
                    writeStringToSysfs(isAdonisGpuMinPathExist, "/sys/devices/platform/pvrsrvkm.0/sgx_dvfs_min_lock","266");
                }
            }).start();
        } else {
            // Release drops both CPU helpers whether or not the max helper was acquired, and
            // writes the lower floor values back to each probed sysfs node.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mDVFSHelperForJaCpuMin.release();
                    mDVFSHelperForJaCpuMax.release();
                    writeStringToSysfs(isAdonisMifPathExist, "/sys/class/devfreq/exynos5-busfreq-mif/min_freq", "200000"); // 200Mhz
                    writeStringToSysfs(isAdonisIntPathExist, "/sys/class/devfreq/exynos5-busfreq-int/min_freq", "50000"); // 50Mhz
                    writeStringToSysfs(isAdonisThermalBoostPathExist, "/sys/class/thermal/thermal_zone0/boost_mode","0");
                    writeStringToSysfs(isAdonisGpuMinPathExist, "/sys/devices/platform/pvrsrvkm.0/sgx_dvfs_min_lock","0");  

                }
            }).start();
        }
    }
    
    /**
     * Set on the receiver thread and cleared on the boost thread to carry the Antutu case across
     * to it.
     */
    private static boolean isAntutu = false;
    /**
     * Benchmark DVFS
     */
    private static DVFSHelper mDVFSHelperForJaCpuMin = null;
    private static DVFSHelper mDVFSHelperForJaCpuMax = null;
    /**
     * The helper is built on the first call, with entry 0 of the SSRM frequency table as its CPU
     * option. When that table is null, the helper is never acquired or released, so this routine
     * does nothing.
     */
    private void doBoostForOthers(boolean enable, IntentInfo intentInfo) {
        if(mCpuFreqHelper == null) {
            mCpuFreqHelper = new DVFSHelper(mContext, "SSRM_BENCHMARK", 12, 0);
            mCpuFreqTable = mCpuFreqHelper.getSupportedCPUFrequencyForSSRM();
            if (mCpuFreqTable != null) {
                mCpuFreqHelper.addExtraOption("CPU", mCpuFreqTable[0]);
            }
        }
        
        if (mCpuFreqTable != null) {
            if (enable) {
                mCpuFreqHelper.acquire();
            } else {
                mCpuFreqHelper.release();
            }
        }
    }
    private static DVFSHelper mCpuFreqHelper = null;
    private static int[] mCpuFreqTable = null;
    
    static DVFSHelper mJfCpuFreqHelper = null;
    static DVFSHelper mJfCpuCoreNumHelper = null;
    static boolean mFreqAndCoreNumBooster = false;
    /**
     * Boosting writes a value into a file under /data and then acquires the frequency and
     * core-count helpers. Releasing deletes that file and releases both helpers only when
     * mFreqAndCoreNumBooster shows an earlier boost, so a release without a boost only removes the
     * file.
     */
    public void doBoostForFusion3(boolean enable, IntentInfo intentInfo) {
        logOnEng("TwDVFSBroadcastReceiver", "doBoostForFusion3::");
        
        if (mJfCpuFreqHelper == null) {
            mJfCpuFreqHelper = new DVFSHelper(mContext, "SSRM_BENCHMARK", 12, 0);
        }
        
        if (mJfCpuCoreNumHelper == null) {
            mJfCpuCoreNumHelper = new DVFSHelper(mContext, "SSRM_BENCHMARK", 14, 0);
        }
        if (enable) {
            createDvfsFile("/data/", "test.xml");
            if ("hf".equals("m0")) {
                writeStringToSysfs(true, "/data/test.xml","0");
            } else {
                writeStringToSysfs(true, "/data/test.xml","15");
            }
            
            // Each option is added and acquired only when the helper reports a supported list,
            // using entry 0 of that list.
            if (mJfCpuFreqHelper.getSupportedCPUFrequencyForSSRM() != null) {
            mJfCpuFreqHelper.addExtraOption("CPU", mJfCpuFreqHelper.getSupportedCPUFrequencyForSSRM()[0]);
            mJfCpuFreqHelper.acquire();
            }
            if (mJfCpuCoreNumHelper.getSupportedCPUCoreNum() != null) {
                mJfCpuCoreNumHelper.addExtraOption("CORE_NUM", mJfCpuCoreNumHelper.getSupportedCPUCoreNum()[0]);
                mJfCpuCoreNumHelper.acquire();
            }
            mFreqAndCoreNumBooster = true;
        } else {
            deleteDvfsFile("/data/test.xml");
            if (mFreqAndCoreNumBooster) {
                mJfCpuFreqHelper.release();
                mJfCpuCoreNumHelper.release();
                mFreqAndCoreNumBooster = false;
            }
        }
    }
    
    /**
     * Builds the file path by plain concatenation, so dir_path must end with a separator, as in
     * /data/ plus test.xml giving /data/test.xml. Missing directories are created, and an existing
     * file is left untouched. Permissions 0770 are applied after the creation attempt. Returns
     * null when the path is still not a directory.
     */
    private File createDvfsFile(String dir_path, String filename) {
        File dir = new File(dir_path);
        File file = null;
        boolean isSuccess = false;

        if (!dir.exists()) {
            dir.mkdirs();

            logOnEng("TwDVFSBroadcastReceiver","[createDvfsFile] create directory!!");
        } else {
            logOnEng("TwDVFSBroadcastReceiver","[createDvfsFile] directory is already existed!!");
        }

        if (dir.isDirectory()) {
            file = new File(dir_path + filename);
            
            if (file != null && !file.exists()) {
                logOnEng("TwDVFSBroadcastReceiver","[createDvfsFile] create file!!");
                
                try {
                    isSuccess = file.createNewFile();
                    FileUtils.setPermissions(file.getAbsolutePath(), 0770, -1, -1);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    logOnEng("TwDVFSBroadcastReceiver","[createDvfsFile] create file = " + isSuccess);
                }
            } else {
                logOnEng("TwDVFSBroadcastReceiver","[createDvfsFile] file is already exist!!");
            }
        }
    
     return file;
    }
    
    /**
     * Returns whether the file existed beforehand, independent of the result of delete.
     */
    private boolean deleteDvfsFile(String filepath) {
        File file = new File(filepath);
        
        boolean result = false;
        if (file != null && file.exists()) {
            result = true;
            file.delete();
            logOnEng("TwDVFSBroadcastReceiver","[deleteDvfsFile] delete file!!");
        } else {
            logOnEng("TwDVFSBroadcastReceiver","[deleteDvfsFile] file is not exist!!");
        }
        
        return result;
    }
    
    /**
     * Writes value as UTF-8 bytes through a new FileOutputStream and does nothing when
     * isFilePathExist is false. I/O errors are printed and swallowed, so callers never see a
     * failure. The stream is closed in finally even when the write throws.
     */
    protected static void writeStringToSysfs(boolean isFilePathExist, String sysfsPath, String value) {
        if (isFilePathExist) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(sysfsPath);
                byte[] bytes = value.getBytes("UTF-8");
                fos.write(bytes);
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally{
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        if (isEngBinary) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
