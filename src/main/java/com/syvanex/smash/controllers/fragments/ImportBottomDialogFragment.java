/*
 * Shows a bottom sheet with two tappable labels, one for media and one for files, and reports the
 * tapped choice to the hosting context. The host must implement SourceSelectionListener, which
 * onAttach checks and stores. onViewCreated wires both labels to onClick, which maps the view id
 * to a SourceImport value, calls the listener and then closes the sheet. The listener reference is
 * held only between onAttach and onDetach.
 */
package com.syvanex.smash.controllers.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.syvanex.smash.R;
import com.syvanex.smash.models.enums.SourceImport;

public class ImportBottomDialogFragment extends BottomSheetDialogFragment
    implements View.OnClickListener {

  public static final String TAG = ImportBottomDialogFragment.class.getName();

  private SourceSelectionListener mListener;

  public static ImportBottomDialogFragment newInstance() {
    return new ImportBottomDialogFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.source_import_bottomsheet, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    view.findViewById(R.id.txt_import_medias).setOnClickListener(this);
    view.findViewById(R.id.lb_import_files).setOnClickListener(this);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Only the host context itself is checked, not a parent fragment; any host that does not
    // implement the listener makes attach fail with a RuntimeException.
    if (context instanceof SourceSelectionListener) {
      mListener = (SourceSelectionListener) context;
    } else {
      throw new RuntimeException(context.toString() + " must implement SourceSelectionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  @Override
  public void onClick(View view) {
    TextView textView = (TextView) view;
    SourceImport source = SourceImport.Undefined;
    // For example, tapping txt_import_medias yields SourceImport.Media, and any id not listed
    // falls through to Undefined.
    switch (textView.getId()) {
      case R.id.txt_import_medias:
        source = SourceImport.Media;
        break;
      case R.id.lb_import_files:
        source = SourceImport.Files;
        break;
      default:
        source = SourceImport.Undefined;
    }
    // The listener hears the choice before dismiss runs, so the callback fires while the fragment
    // is still attached.
    mListener.onSourceSelected(source);
    dismiss();
  }

  public interface SourceSelectionListener {
    void onSourceSelected(SourceImport importSource);
  }
}
