/*
 * Shows the image screen and switches a selection mode. The operation button flips selecting,
 * cancel turns it off, and every change goes through setSelecting. That method updates the view
 * model's select-all and operation visibility, the button text and its colour together. The
 * select-all checkbox passes its checked state to the view model.
 */
package com.pelsaza.ui;

import android.app.Activity;
import android.os.Bundle;

import com.pelsaza.R;
import com.pelsaza.databinding.ActivityImageBinding;
import com.pelsaza.viewModel.ImageViewModel;

/**
 * The image screen: the folder list, and a selection mode that the operation button switches.
 */
public class ImageActivity extends Activity {
    private ImageViewModel viewModel;
    private boolean selecting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityImageBinding binding = ActivityImageBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        viewModel = new ImageViewModel(true, false, false, false);
        viewModel.setTitle(getString(R.string.image_title));
        // Runs before binding, so the view model already holds the idle text and colour when the
        // layout first reads it.
        setSelecting(false);
        binding.setViewModel(viewModel);

        binding.operation.setOnClickListener(v -> setSelecting(!selecting));
        binding.cancel.setOnClickListener(v -> setSelecting(false));
        binding.selectAll.setOnClickListener(v -> viewModel.setSelectAll(binding.selectAll.isChecked()));
        binding.back.setOnClickListener(v -> finish());
    }

    private void setSelecting(boolean selecting) {
        this.selecting = selecting;
        viewModel.setIsSelectAllVisibility(selecting);
        viewModel.setIsOperationVisibility(selecting);
        viewModel.setOperateText(getString(selecting ? R.string.cancel : R.string.select));
        viewModel.setOperationColor(getColor(selecting ? R.color.operation_on : R.color.operation_off));
    }
}
