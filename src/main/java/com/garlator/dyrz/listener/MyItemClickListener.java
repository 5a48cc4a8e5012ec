/*
 * Receives the clicked view and its adapter position from ServiceAdapter.
 */
package com.garlator.dyrz.listener;

import android.view.View;

public interface MyItemClickListener {
    void onItemClick(View view, int position);
}
