/*
 * Single-choice list popup that shows either a plain list of texts or a folder browser for picking
 * one file. The browser lists a folder's readable, non-hidden entries, with folders in brackets
 * and files filtered by suffix or wildcard. Tapping a folder, [..] or a storage entry opens a new
 * popup for that place, and tapping a file passes its absolute path to the callback. mItems is
 * also the index space the callback receives. A set mRootDir and mCurrentDir mark a popup as a
 * browser.
 */
package com.garvira.comm.view;

import android.content.Context;
import android.text.TextUtils;

import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPStringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SPPopupChoice extends SPPopup
{
    public interface SPChoiceCallback {
        public void OnPopupChoicedIndex(int index, CharSequence text);
    }

    private SPChoiceCallback mCallback;
    private CharSequence[] mItems;
    /**
     * Top of the browser: the folder passed in, the internal storage path, or "/" when an external
     * card exists, which shows a two-entry storage chooser.
     */
    private String mRootDir = null;
    private String mCurrentDir = null;
    private String[] mSuffixes = null;
    
    public static SPPopupChoice singleChoice(Context context, CharSequence title, CharSequence[] items, int choiceIdx, SPChoiceCallback callback)
    {
        SPPopupChoice dlg = new SPPopupChoice(callback);
        dlg.mItems = items;
        // The only button is Cancel. Tapping an item closes the popup through onClick, with the
        // item's index as which.
        dlg.build(context, title, null, null, null, "取消", null)
                .setSingleChoiceItems(items, choiceIdx, dlg)
                .show();
        return dlg;
    }
    
    public static SPPopupChoice choiceFile(Context context, String[] suffixes, SPChoiceCallback callback)
    {
        SPPopupChoice dlg = new SPPopupChoice(callback);
        // The folder is listed before build() so the title can show mRootDir and the items exist
        // when setSingleChoiceItems runs.
        dlg.listSubFiles(null, null, suffixes);
        
        dlg.build(context, dlg.mRootDir, null, null, null, "取消", null)
            .setSingleChoiceItems(dlg.mItems, 0, dlg)
            .show();
        return dlg;
    }
    
    private void listSubFiles(String path, String subdir, String[] suffixes)
    {
        mSuffixes = suffixes;
        // A null, empty or "/" path makes the root be chosen again: internal storage when there is
        // no external card, and "/" otherwise.
        if( !TextUtils.isEmpty(path) && !path.equals("/") ) {
            mRootDir = path;
        } else {
            String path_ext = SPFileUtil.getExtSdCardPath(null);
            if( path_ext == null ) {
                mRootDir = SPFileUtil.getSdCardPath();
            } else {
                mRootDir = "/";
            }
        }
        
        // subdir defaults to the root. At "/" no folder is read, and the list is the two storage
        // entries.
        mCurrentDir = TextUtils.isEmpty(subdir) ? mRootDir : subdir;
        if( !mCurrentDir.equals("/") ) {
            List<String> items = new ArrayList<String>();
            File[] files = new File(mCurrentDir).listFiles();
            // A missing or unlistable folder lists as empty.
            for( File file : files == null ? new File[0] : files ) {
                // Hidden entries, and entries this process cannot read, are skipped.
                if( file.getName().startsWith(".") ) {
                    continue;
                }
                if( !file.canRead() ) {
                    continue;
                }
                if( file.isDirectory() ) {
                    items.add("[" + file.getName() + "]");
                } else if( file.isFile() ) {
                    // A file is kept when its name ends with any suffix or matches it as a
                    // wildcard; break stops it being added twice. With no suffixes, every file is
                    // kept.
                    if( mSuffixes != null && mSuffixes.length > 0 ) {
                        for( int i = 0 ; i < mSuffixes.length ; ++i ) {
                            if( file.getName().endsWith(mSuffixes[i])
                             || SPStringUtil.wildcardMatches(file.getName(), mSuffixes[i]) ) {
                                items.add(file.getName());
                                break;
                            }
                        }
                    } else {
                        items.add(file.getName());
                    }
                }
            }
            // Strings are compared as they are, so "[" sorts after capitals and before lower case:
            // "B.txt", "[docs]", "a.txt".
            Collections.sort(items);
            if( !mRootDir.equals(mCurrentDir) ) {
                // Added after sorting so it stays first, and only below the root.
                items.add(0, "[..]");
            }
            mItems = items.toArray(new String[items.size()]);
        } else { // root "/"
            mItems = new String[]{"[内部存储]", "[SD 卡]"};
        }
    }
    
    protected SPPopupChoice(SPChoiceCallback c) {
        super(null);
        mCallback = c;
    }

    @Override
    protected void onClosePopup(int which)
    {
        if( mItems != null ) {
            // Button codes are negative and fall outside this range, so Cancel does nothing here.
            if( which >= 0 && which < mItems.length ) {
                if( mCallback != null ) {
                    if( !TextUtils.isEmpty(mRootDir) && !TextUtils.isEmpty(mCurrentDir) ) {
                        String item = mItems[which].toString();
                        File file;
                        // Brackets are stripped to get the folder name. The two storage entries
                        // map to no real path, so they reach the else branch.
                        if( item.startsWith("[") && item.endsWith("]") ) {
                            file = new File(mCurrentDir + "/" + item.substring(1, item.length() - 1));
                        } else {
                            file = new File(mCurrentDir + "/" + item);
                        }
                        // Picking a file ends the browsing; anything else may open another popup.
                        if( file.isFile() ) {
                            mCallback.OnPopupChoicedIndex(which, file.getAbsolutePath());
                        } else {
                            String subdir = null;
                            if( item.equals("[内部存储]") ) {
                                subdir = SPFileUtil.getSdCardPath();
                            } else if( item.equals("[SD 卡]") ) {
                                subdir = SPFileUtil.getExtSdCardPath(null);
                            } else if( item.equals("[..]") ) {
                                // Going up from either storage top returns to mRootDir instead of
                                // that folder's real parent.
                                if( mCurrentDir.equals(SPFileUtil.getSdCardPath())
                                 || mCurrentDir.equals(SPFileUtil.getExtSdCardPath(null)) ) {
                                    subdir = mRootDir;
                                } else {
                                    subdir = new File(mCurrentDir).getParent();
                                }
                            } else if( file.isDirectory() ) {
                                subdir = file.getAbsolutePath();
                            }
                            // A null subdir leaves the popup closed with no callback. This happens
                            // when a path lookup gives null, or when an entry is no longer a
                            // folder.
                            if( subdir != null ) {
                                SPPopupChoice dlg = new SPPopupChoice(mCallback);
                                dlg.listSubFiles(mRootDir, subdir, mSuffixes);
                                // The new popup keeps the root and the suffixes, takes the old
                                // dialog's context, and shows the folder path as its title.
                                dlg.build(mDialog.getContext(), subdir, null, null, null, "取消", null)
                                        .setSingleChoiceItems(dlg.mItems, 0, dlg)
                                        .show();
                            }
                        }
                    } else {
                        // Plain list: the callback gets the index and the item text as shown.
                        mCallback.OnPopupChoicedIndex(which, mItems[which]);
                    }
                }
            }
        }
    }
}
