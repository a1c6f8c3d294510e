/*
 * Computes how many round cables of one diameter fit inside a pipe, then scales that count by a
 * fill percentage. Three fields typed through the fragment's own keyboard feed text watchers,
 * which check the input and enable the calculate button. That button starts a CalcTask. Its
 * background step writes the shared fields fillCount, coefficient and hasError, and onPostExecute
 * formats them into the result view. The more button turns inputs and result into an HTML report,
 * shown in a side pane or a new activity. Field texts are saved to preferences in onPause and
 * restored in onStart, after onActivityCreated has bound the views.
 */
package buba.electric.mobileelectrician.cableloss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import buba.electric.mobileelectrician.MainCalcActivity;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.CommentFragment;
import buba.electric.mobileelectrician.general.DecimalInputFilter2;
import buba.electric.mobileelectrician.general.ElMyEdit;
import buba.electric.mobileelectrician.general.ElectricKeyboardFragment;
import buba.electric.mobileelectrician.general.InputError;
import buba.electric.mobileelectrician.general.NumberFormatter;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Фрагмент для расчета максимального количества кабелей,
 * которое можно проложить в трубе.
 */
public class PipeCalcFragment extends ElectricKeyboardFragment {

    private Button moreButton, clearButton, calculateButton;
    private TextView resultView = null;

    /**
     * Fill percentage parsed by calculateFillCount on the background thread; onPostExecute
     * multiplies the count by it and divides by 100.
     */
    private double coefficient = 0;
    /**
     * Raw cable count from the last calculation, written off the main thread and read in
     * onPostExecute.
     */
    private double fillCount = 0;
    /**
     * Set by calculateFillCount when input is unparsable, nonpositive or has cable > pipe;
     * onPreExecute reads the value left by the previous run.
     */
    private boolean hasError = false;

    private ProgressBar progressBar;
    private CalcTask calcTask;
    private ElMyEdit pipeEdit = null;
    private ElMyEdit cableEdit = null;
    private ElMyEdit coefEdit = null;
    private SharedPreferences prefs45;
    private InputError errorBar;

    /**
     * Coefficient text captured in beforeTextChanged, put back when a value above 100 is typed.
     */
    private String previousCoef = "";

    /**
     * True when the has_three_panes resource is set; decides whether the report opens as a
     * fragment or in a new activity.
     */
    private boolean twoPane = false;

    /**
     * Показывает или снимает ошибку у поля кабеля, если кабель больше трубы
     */
    private void showCableError(boolean isExceed) {
        if (isExceed) {
            // The error text is the cable label, then " > ", then the pipe label; only this branch
            // touches the calculate button, and the false branch leaves it as it is.
            cableEdit.setError(getResources().getString(R.string.pipe_cable_label) + " > " + getResources().getString(R.string.pipe_pipe_label));
            calculateButton.setEnabled(false);
        } else
            cableEdit.setError(null);
    }

    /**
     * Очищает и скрывает результат, показывает строку ошибок и блокирует кнопки
     */
    private void resetResult() {
        resultView.setText("");
        resultView.setVisibility(View.INVISIBLE);
        errorBar.setVisibility(View.VISIBLE);
        collectFlags(errorBar);
        calculateButton.setEnabled(false);
        moreButton.setEnabled(false);
        // Because the cable error is cleared here, a later showCableError(true) must come after
        // the reset, as it does in checkInputs.
        cableEdit.setError(null);
    }

    /**
     * Основная проверка ввода, убеждается, что данные имеют смысл, и разрешает расчет
     */
    private void checkInputs() {
        double pipeValue, cableValue, coefValue;
        try {
            // An empty or malformed field makes parseDouble throw, so a half-filled form just
            // resets.
            pipeValue = Double.parseDouble(pipeEdit.getText().toString());
            cableValue = Double.parseDouble(cableEdit.getText().toString());
            coefValue = Double.parseDouble(coefEdit.getText().toString());
        } catch (Exception e) {
            resetResult();
            return;
        }
        // A zero or negative value in any field resets the result, for example a coefficient of 0.
        if (pipeValue <= 0 || cableValue <= 0 || coefValue <= 0) {
            resetResult();
            return;
        }
        // A cable wider than the pipe keeps calculate disabled and clears the result area.
        if (cableValue > pipeValue) {
            resetResult();
            showCableError(true);
            return;
        } else
            showCableError(false);
        // Equal diameters pass, e.g. pipe 3 and cable 3, and calculateFillCount then returns 1.
        calculateButton.setEnabled(true);
        // The text is cleared but visibility is left to updateResultVisibility, which the watchers
        // call before this method.
        resultView.setText("");
    }

    /**
     * Если все три поля заполнены ненулевыми значениями, скрывает строку ошибок и показывает результат
     */
    private void updateResultVisibility() {
        // Counts the fields that are non-empty, not a lone dot and nonzero by parseNumber; only
        // when all three count is the result made visible, and nothing here hides it.
        int fieldsCount = 0;
        if (pipeEdit.getText().length() != 0
                && !pipeEdit.getText().toString().equals(".")
                && parseNumber(pipeEdit.getText().toString()) != 0)
            fieldsCount++;
        if (cableEdit.getText().length() != 0
                && !cableEdit.getText().toString().equals(".")
                && parseNumber(cableEdit.getText().toString()) != 0)
            fieldsCount++;
        if (coefEdit.getText().length() != 0
                && !coefEdit.getText().toString().equals(".")
                && parseNumber(coefEdit.getText().toString()) != 0)
            fieldsCount++;
        if (fieldsCount == 3) {
            errorBar.setVisibility(View.GONE);
            resultView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Builds an HTML page with a result table and an input table, each row a label cell plus a 35%
     * wide value cell holding the raw field text; the style block comes from loadReportText and a
     * localized timestamp goes at the bottom.
     */
    private String buildReportHtml() {
        String html;
        String res = "<tr><td>" + getResources().getString(R.string.pipe_res) + "</td>" + "<td style ='width:35%;'>" + resultView.getText().toString() + "</td></tr>";
        StringBuilder data = new StringBuilder();
        String pipe = pipeEdit.getText().toString();
        String cable = cableEdit.getText().toString();
        String coef = coefEdit.getText().toString();
        String pipeName = "<tr><td>" + getResources().getString(R.string.pipe_pipe_label) + "</td>" + "<td style ='width:35%;'>" + pipe + "</td></tr>";
        String cableName = "<tr><td>" + getResources().getString(R.string.pipe_cable_label) + "</td>" + "<td style ='width:35%;'>" + cable + "</td></tr>";
        String coefName = "<tr><td>" + getResources().getString(R.string.pipe_cable_coef) + "</td>" + "<td style ='width:35%;'>" + coef + "</td></tr>";
        data.append(pipeName).append(cableName).append(coefName);

        String shablon = loadReportText();

        String date = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        String rightToLeft1;
        // For right-to-left layouts an extra opening tag with dir='rtl' is placed before the html
        // element.
        if (android.support.v4.view.ViewCompat.getLayoutDirection(getView()) == View.LAYOUT_DIRECTION_RTL) {
            rightToLeft1 = "<HTML dir='rtl'>";
        } else {
            rightToLeft1 = "";
        }
        html = "<!doctype html>" + rightToLeft1 + "<html class='no-js' lang='ru'><head> " +
                "<meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                "<meta name='author' content=''>" +
                "<style type='text/css'>" +
                shablon +
                "</style></head>" +
                "<body><div class='content'><p align='center'><i>" + getResources().getString(R.string.pipe_name) + "</i></p>" + "<table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_calc_label) + "</th></tr>" + res + "</table>" + "<p></p><table width=100%><tr><th  colspan = 2 >" + getResources().getString(R.string.res_data_label) + "</th></tr>" + data + "</table>" + "<p align = 'right'>" + date + "</p></div></body></html>";
        return html;
    }

    /**
     * Основной алгоритм вычислений: считает кабели по слоям от стенки трубы к центру
     */
    private void calculateFillCount() {
        // Reset first so an early error return leaves no stale count behind.
        fillCount = 0;
        double pipeDiameter, cableDiameter;
        try {
            pipeDiameter = Double.parseDouble(pipeEdit.getText().toString());
            cableDiameter = Double.parseDouble(cableEdit.getText().toString());
            coefficient = Double.parseDouble(coefEdit.getText().toString());
        } catch (Exception e) {
            hasError = true;
            resetResult();
            return;
        }
        // Repeats the checks of checkInputs on the texts read at the moment the task runs, marking
        // bad input through hasError instead of computing.
        if (pipeDiameter <= 0 || cableDiameter <= 0 || coefficient <= 0 || cableDiameter > pipeDiameter) {
            hasError = true;
            resetResult();
            return;
        }
        // When the pipe is narrower than twice the cable only one cable fits, e.g. pipe 5 and
        // cable 3 give 1.
        if (pipeDiameter < 2 * cableDiameter) {
            fillCount = 1;
            hasError = false;
            return;
        }
        // Each pass places a ring of cables at currentRadius, then moves inward by 2 *
        // cableDiameter; for pipe 10 and cable 3 it starts at 7.
        double currentRadius = pipeDiameter - cableDiameter;
        while (currentRadius >= cableDiameter) {
            // Checked once per ring so cancel(true) from onDestroy stops the loop; fillCount then
            // holds a partial sum.
            if (calcTask.isCancelled())
                return;
            // Ring capacity is the circumference over 2 * cableDiameter, floored: for 7 and 3 this
            // is 43.98 / 6 = 7.33, so 7.
            double nCablesInLayer = 2 * Math.PI * currentRadius / (2 * cableDiameter);
            nCablesInLayer = Math.floor(nCablesInLayer);
            double angle = 0;
            // With angle 0 the two points are neighbouring positions a step of 2π/n apart, so
            // their distance is the chord 2 * r * sin(π/n).
            double x0 = Math.cos(angle / nCablesInLayer) * currentRadius;
            double y0 = Math.sin(angle / nCablesInLayer) * currentRadius;
            double x1 = Math.cos((angle + 2 * Math.PI) / nCablesInLayer) * currentRadius;
            double y1 = Math.sin((angle + 2 * Math.PI) / nCablesInLayer) * currentRadius;
            // A chord shorter than 2 * cableDiameter costs the ring one cable; for r 7 and n 7 the
            // chord is 14 * sin(π/7) ≈ 6.07, not below 6, so 7 stays.
            if (Math.pow(Math.pow(x0 - x1, 2) + Math.pow(y0 - y1, 2), 0.5) < 2 * cableDiameter)
                nCablesInLayer -= 1;
            fillCount += nCablesInLayer;

            // In the example r drops to 1, which is below 3, so the loop ends.
            currentRadius -= 2 * cableDiameter;
        }
        // A non-negative remainder adds one centre cable, giving 8 for pipe 10 and cable 3.
        if (currentRadius >= 0)
            fillCount += 1;
        hasError = false;
    }

    /**
     * Runs calculateFillCount off the main thread; its callbacks lock the keyboard and buttons
     * during the run and update the result afterwards, reaching the fragment's fields directly as
     * an inner class.
     */
    @SuppressLint("StaticFieldLeak")
    private class CalcTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                calculateFillCount();
            } catch (Exception e) {
                // A background exception is only printed; onPostExecute still runs with whatever
                // fields were already set.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // hasError still holds the previous run's outcome here, because calculateFillCount has
            // not run yet.
            if (!hasError) {
                progressBar.setVisibility(View.VISIBLE);
            }
            setKeysEnabled(false);
            clearButton.setEnabled(false);
            calculateButton.setEnabled(false);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!hasError) {
                // The percentage applies to the raw count: 8 cables at coefficient 40 give 8 / 100
                // * 40 = 3.2, formatted with zero decimals.
                resultView.setText(NumberFormatter.formatValue(fillCount/100*coefficient, 0));
                errorBar.setVisibility(View.GONE);
                resultView.setVisibility(View.VISIBLE);
                moreButton.setEnabled(true);
            } else {
                resetResult();
            }
            // Controls are released on both branches once the run ends.
            progressBar.setVisibility(View.GONE);
            setKeysEnabled(true);
            clearButton.setEnabled(true);
            calculateButton.setEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layoutId = R.layout.other_pipes;

        // Private preferences named by the pipesave_name string keep the three field texts between
        // sessions.
        prefs45 = getActivity().getSharedPreferences(getString(R.string.pipesave_name), Context.MODE_PRIVATE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restored texts pass through the text watchers, so validation and button state follow the
        // saved values; the coefficient defaults to 100.
        pipeEdit.setText(prefs45.getString("pp", ""));
        cableEdit.setText(prefs45.getString("cb", ""));
        coefEdit.setText(prefs45.getString("cf", "100"));
        // The report needs a fresh calculation, so more stays disabled here even though
        // onActivityCreated enabled it.
        moreButton.setEnabled(false);
        pipeEdit.requestFocus();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onActivityCreated(Bundle savState) {
        super.onActivityCreated(savState);
        if (getResources().getBoolean(R.bool.has_three_panes)) {
            twoPane = true;
        }

        View view = getView();
        assert view != null;

        clearButton = (Button) getView().findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            public void onClick(View v) {
                // Clearing fires the watchers, which reset the result; the coefficient goes back
                // to 100.
                pipeEdit.setText("");
                cableEdit.setText("");
                coefEdit.setText("100");
                pipeEdit.requestFocus();
                resetResult();
            }
        });

        calculateButton = (Button) getView().findViewById(R.id.button_calculate);
        calculateButton.setEnabled(false);
        calculateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new task is made for each click, since an AsyncTask instance can be executed
                // only once.
                calcTask = new CalcTask();
                calcTask.execute();
            }
        });

        moreButton = (Button) getView().findViewById(R.id.button_more);
        moreButton.setEnabled(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In the multi-pane layout the report fragment replaces calculation_fragment and
                // is put on the back stack, so Back returns to the calculator.
                if (twoPane) {
                    CommentFragment com = new CommentFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("datacalc", buildReportHtml());
                    bundle.putString("app", getResources().getString(R.string.pipe_name));
                    com.setArguments(bundle);
                    android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.calculation_fragment, com);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                    return;
                }
                // Otherwise the report HTML and its title go to MainCalcActivity as extras,
                // together with catIndex 41.
                Intent intent = new Intent(getActivity(), MainCalcActivity.class);
                intent.putExtra("catIndex", 41);
                intent.putExtra("datacalc", buildReportHtml());
                intent.putExtra("app", getResources().getString(R.string.pipe_name));
                startActivity(intent);
            }
        });

        errorBar = (InputError) getView().findViewById(R.id.errBar);

        resultView = (TextView) getView().findViewById(R.id.tv_pipe_res);
        resultView.setText("");

        progressBar = (ProgressBar) getView().findViewById(R.id.progress);

        pipeEdit = (ElMyEdit) getView().findViewById(R.id.et_pipe_pipe);
        // TYPE_NULL keeps the system keyboard away; input arrives through the shared key touch and
        // focus listeners.
        pipeEdit.setInputType(InputType.TYPE_NULL);
        pipeEdit.setOnTouchListener(keyTouchListener);
        pipeEdit.setOnFocusChangeListener(focusListener);

        cableEdit = (ElMyEdit) getView().findViewById(R.id.et_pipe_cable);
        cableEdit.setInputType(InputType.TYPE_NULL);
        cableEdit.setOnTouchListener(keyTouchListener);
        cableEdit.setOnFocusChangeListener(focusListener);

        coefEdit = (ElMyEdit) getView().findViewById(R.id.et_pipe_coef);
        coefEdit.setInputType(InputType.TYPE_NULL);
        coefEdit.setOnTouchListener(keyTouchListener);
        coefEdit.setOnFocusChangeListener(focusListener);
        // Set before the watchers are attached, so this default triggers no validation.
        coefEdit.setText("100");
        pipeEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        cableEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});
        coefEdit.setFilters(new InputFilter[]{new DecimalInputFilter2()});

        pipeEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field or a lone dot cannot be parsed, so the result is reset at once.
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    resetResult();
                    return;
                }

                // Visibility is updated first; checkInputs may then reset it for invalid
                // combinations.
                updateResultVisibility();
                checkInputs();
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });

        cableEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    resetResult();
                    return;
                }

                updateResultVisibility();
                checkInputs();
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });

        coefEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(s.toString()) || ".".equals(s.toString())) {
                    resetResult();
                    return;
                }
                try {
                    double coefValue = Double.parseDouble(coefEdit.getText().toString());
                    // A value above 100 is refused with a toast and replaced by the text saved in
                    // beforeTextChanged; that setText runs this watcher again with the restored
                    // value.
                    if (coefValue > 100) {
                        showToast(R.string.pipe_cable_err);
                        coefEdit.setText(previousCoef);
                        // Focus is cycled on the field after the restore.
                        coefEdit.clearFocus();
                        coefEdit.requestFocus();
                    }
                } catch (Exception e) {
                    // An unparsable coefficient leaves the result and buttons as they were.
                    return;
                }
                updateResultVisibility();
                checkInputs();
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                previousCoef = coefEdit.getText().toString();
            }

            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved under the keys pp, cb and cf, which onStart reads back.
        SharedPreferences.Editor ed = prefs45.edit();
        ed.putString("pp", pipeEdit.getText().toString());
        ed.putString("cb", cableEdit.getText().toString());
        ed.putString("cf", coefEdit.getText().toString());
        ed.apply();
    }

    @Override
    public void onDestroy() {
        // An unfinished calculation is cancelled before super.onDestroy(), so the loop in
        // calculateFillCount leaves at its next layer check.
        if (calcTask != null)
            if (calcTask.getStatus() != AsyncTask.Status.FINISHED)
                calcTask.cancel(true);
        super.onDestroy();
    }
}
