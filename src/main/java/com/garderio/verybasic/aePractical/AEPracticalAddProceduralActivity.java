/*
 * Shows a form of procedure rows in three groups, where each row pairs a patient field and a
 * worker field with a hospital spinner. It preloads the form from the current user's newest saved
 * row and saves it back as one database row. onCreate binds the views into three ProcedureRecord
 * lists in a fixed order, gives every spinner one shared adapter, then fills the fields by column
 * name from getProceduralFromDB. Save runs validateForm, then isMinimumFulfilled and possibly a
 * confirmation dialog, then add, which builds an INSERT whose value order follows list order and
 * replaces the user's earlier row inside one transaction.
 */
package com.garderio.verybasic.aePractical;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppConfig;
import app.db.DatabaseHelper;

import com.garderio.verybasic.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Screen state is the three row lists plus the shared adapter; everything else is read from the
 * widgets at the moment of validating or saving.
 */
public class AEPracticalAddProceduralActivity extends AppCompatActivity {

    /**
     * Bundles the three widgets of one form row; it keeps references to views from the activity
     * layout, so validation and saving read whatever the user has typed or selected at that
     * moment.
     */
    public class ProcedureRecord {
        private EditText patient;
        private EditText worker;
        private Spinner hospital;

        public ProcedureRecord(EditText patient, EditText worker, Spinner hospital) {
            this.patient = patient;
            this.worker = worker;
            this.hospital = hospital;
        }
    }
    /**
     * Row order in each list is significant: add() writes values in this order with no column
     * names, and the prefill in onCreate addresses rows by index, so reordering or inserting a row
     * must be mirrored in both places and in the table's columns.
     */
    public List<ProcedureRecord> lsTable1; // col 1: 1 EditText, col 2: 1 EditText, col 3: Spinner
    public List<ProcedureRecord> lsTable2; // col 1: 1 EditText, col 2: 1 EditText, col 3: Spinner
    public List<ProcedureRecord> lsTable3; // col 1: 1 EditText, col 2: 1 EditText, col 3: Spinner

    public Button btnSave;
    /**
     * Created once in onCreate and attached to every hospital spinner, so all spinners list the
     * same items in the same positions.
     */
    public ArrayAdapter spinnerAdapterHospital;

    /**
     * Number of complete rows in lsTable1 needed to save without a confirmation prompt; lsTable1
     * holds 20 rows, so up to 4 of them may stay empty.
     */
    public final int MIN_MANDATORY_QUESTION = 16;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Add Procedural Record");
        // The layout must be set before any findViewById call below, otherwise every lookup
        // returns null and the ProcedureRecord fields would be null.
        setContentView(R.layout.activity_ae_practical_add_procedural);

        // The action bar may be absent depending on the theme, hence the check; when present, the
        // up arrow is handled in onOptionsItemSelected.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Lists are created before the rows are added; LinkedList keeps insertion order, which is
        // the order add() writes.
        lsTable1 = new LinkedList<ProcedureRecord>();
        lsTable2 = new LinkedList<ProcedureRecord>();
        lsTable3 = new LinkedList<ProcedureRecord>();

        // Table 1
        lsTable1.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etManualPulsePatient),
                (EditText) findViewById(R.id.etManualPulseWorker),
                (Spinner) findViewById(R.id.spinnerManualPulseHospital)
        ));

        lsTable1.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etManualBPPatient),
                (EditText) findViewById(R.id.etManualBPWorker),
                (Spinner) findViewById(R.id.spinnerManualBPHospital)
        ));

        lsTable1.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etApplyCardiacMonitorPatient),
                (EditText) findViewById(R.id.etApplyCardiacMonitorWorker),
                (Spinner) findViewById(R.id.spinnerApplyCardiacMonitorHospital)
        ));

        lsTable1.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etCountRRPatient),
                (EditText) findViewById(R.id.etCountRRWorker),
                (Spinner) findViewById(R.id.spinnerCountRRHospital)
        ));

        lsTable1.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etTemperatureRecordingPatient),
                (EditText) findViewById(R.id.etTemperatureRecordingWorker),
                (Spinner) findViewById(R.id.spinnerTemperatureRecordingHospital)
        ));

        lsTable1.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etApplyO2ProbePatient),
                (EditText) findViewById(R.id.etApplyO2ProbeWorker),
                (Spinner) findViewById(R.id.spinnerApplyO2ProbeHospital)
        ));

        lsTable1.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etGlasgowComaScalePatient),
                (EditText) findViewById(R.id.etGlasgowComaScaleWorker),
                (Spinner) findViewById(R.id.spinnerGlasgowComaScaleHospital)
        ));

        lsTable1.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etIVCannulationPatient),
                (EditText) findViewById(R.id.etIVCannulationWorker),
                (Spinner) findViewById(R.id.spinnerIVCannulationHospital)
        ));

        lsTable1.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etTakeVenuousBloodPatient),
                (EditText) findViewById(R.id.etTakeVenuousBloodWorker),
                (Spinner) findViewById(R.id.spinnerTakeVenuousBloodHospital)
        ));

        lsTable1.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etBloodGasInterpretationPatient),
                (EditText) findViewById(R.id.etBloodGasInterpretationWorker),
                (Spinner) findViewById(R.id.spinnerBloodGasInterpretationHospital)
        ));

        lsTable1.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etPerform12LeadPatient),
                (EditText) findViewById(R.id.etPerform12LeadWorker),
                (Spinner) findViewById(R.id.spinnerPerform12LeadHospital)
        ));

        lsTable1.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etECGInterpretationPatient),
                (EditText) findViewById(R.id.etECGInterpretationWorker),
                (Spinner) findViewById(R.id.spinnerECGInterpretationHospital)
        ));

        lsTable1.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etGlucoseMeasurementPatient),
                (EditText) findViewById(R.id.etGlucoseMeasurementWorker),
                (Spinner) findViewById(R.id.spinnerGlucoseMeasurementHospital)
        ));

        lsTable1.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etUrinalysisPregnacyPatient),
                (EditText) findViewById(R.id.etUrinalysisPregnacyWorker),
                (Spinner) findViewById(R.id.spinnerUrinalysisPregnacyHospital)
        ));

        lsTable1.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etUrinalysisInterpretationPatient),
                (EditText) findViewById(R.id.etUrinalysisInterpretationWorker),
                (Spinner) findViewById(R.id.spinnerUrinalysisInterpretationHospital)
        ));

        lsTable1.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etInterpretationCXRPatient),
                (EditText) findViewById(R.id.etInterpretationCXRWorker),
                (Spinner) findViewById(R.id.spinnerInterpretationCXRHospital)
        ));

        lsTable1.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etInterpretationLimbXRayPatient),
                (EditText) findViewById(R.id.etInterpretationLimbXRayWorker),
                (Spinner) findViewById(R.id.spinnerInterpretationLimbXRayHospital)
        ));

        lsTable1.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etInterpretationCTBrainPatient),
                (EditText) findViewById(R.id.etInterpretationCTBrainWorker),
                (Spinner) findViewById(R.id.spinnerInterpretationCTBrainWorker)
        ));

        lsTable1.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etPerformSepsisScreenPatient),
                (EditText) findViewById(R.id.etPerformSepsisScreenWorker),
                (Spinner) findViewById(R.id.spinnerPerformSepsisScreenHospital)
        ));
        // Twentieth and last row of lsTable1, index 19, matching the highest index used in the
        // prefill below.
        lsTable1.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etMeasureRecordVisualAcuityPatient),
                (EditText) findViewById(R.id.etMeasureRecordVisualAcuityWorker),
                (Spinner) findViewById(R.id.spinnerMeasureRecordVisualAcuityHospital)
        ));

        // Table 2
        lsTable2.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etBasicLifeSupportPatient),
                (EditText) findViewById(R.id.etBasicLifeSupportWorker),
                (Spinner) findViewById(R.id.spinnerBasicLifeSupportHospital)
        ));
        // lsTable2 ends up with 7 rows, indexes 0 to 6 in the prefill.
        lsTable2.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etAdvancedLifeSupportPatient),
                (EditText) findViewById(R.id.etAdvancedLifeSupportWorker),
                (Spinner) findViewById(R.id.spinnerAdvancedLifeSupportHospital)
        ));
        lsTable2.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etUltrasoundPatient),
                (EditText) findViewById(R.id.etUltrasoundWorker),
                (Spinner) findViewById(R.id.spinnerUltrasoundHospital)
        ));
        lsTable2.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etLogrollRemovalSpinalPatient),
                (EditText) findViewById(R.id.etLogrollRemovalSpinalWorker),
                (Spinner) findViewById(R.id.spinnerLogrollRemovalSpinalHospital)
        ));
        lsTable2.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etApplicationBundlePatient),
                (EditText) findViewById(R.id.etApplicationBundleWorker),
                (Spinner) findViewById(R.id.spinnerApplicationBundleHospital)
        ));
        lsTable2.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etSetupAttachIVPatient),
                (EditText) findViewById(R.id.etSetupAttachIVWorker),
                (Spinner) findViewById(R.id.spinnerSetupAttachIVHospital)
        ));
        lsTable2.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etTakeArterialBloodPatient),
                (EditText) findViewById(R.id.etTakeArterialBloodWorker),
                (Spinner) findViewById(R.id.spinnerTakeArterialBloodHospital)
        ));

        // Table 3
        lsTable3.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etManualManoeuversAirwayPatient),
                (EditText) findViewById(R.id.etManualManoeuversAirwayWorker),
                (Spinner) findViewById(R.id.spinnerManualManoeuversAirwayHospital)
        ));
        // lsTable3 ends up with 8 rows, indexes 0 to 7 in the prefill; the three lists together
        // give 35 rows.
        lsTable3.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etInsertionAirwayPatient),
                (EditText) findViewById(R.id.etInsertionAirwayWorker),
                (Spinner) findViewById(R.id.spinnerInsertionAirwayHospital)
        ));
        lsTable3.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etAdministrationInotropesPatient),
                (EditText) findViewById(R.id.etAdministrationInotropesWorker),
                (Spinner) findViewById(R.id.spinnerAdministrationInotropesHospital)
        ));
        lsTable3.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etMeasurePEFRPatient),
                (EditText) findViewById(R.id.etMeasurePEFRWorker),
                (Spinner) findViewById(R.id.spinnerMeasurePEFRHospital)
        ));
        lsTable3.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etApplicationLocalAnestheicPatient),
                (EditText) findViewById(R.id.etApplicationLocalAnestheicWorker),
                (Spinner) findViewById(R.id.spinnerApplicationLocalAnestheicHospital)
        ));
        lsTable3.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etSuturingOfWoundPatient),
                (EditText) findViewById(R.id.etSuturingOfWoundWorker),
                (Spinner) findViewById(R.id.spinnerSuturingOfWoundHospital)
        ));
        lsTable3.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etApplicationOfPOPPatient),
                (EditText) findViewById(R.id.etApplicationOfPOPWorker),
                (Spinner) findViewById(R.id.spinnerApplicationOfPOPHospital)
        ));
        lsTable3.add(new ProcedureRecord(
                (EditText) findViewById(R.id.etTakingBloodCulturesPatient),
                (EditText) findViewById(R.id.etTakingBloodCulturesWorker),
                (Spinner) findViewById(R.id.spinnerTakingBloodCulturesHospital)
        ));

        // One adapter is shared by every hospital spinner. Item 0 acts as "no hospital":
        // validateForm, isMinimumFulfilled and add() all treat position 0 as empty.
        spinnerAdapterHospital = ArrayAdapter.createFromResource(this,
                R.array.ae_practical_hospital, R.layout.spinner_ae_procedure_hosiptal);

        // Adapters must be attached before the prefill below, because setupSpinnerSelection
        // searches each spinner's items through spinner.getAdapter().
        for(int i=0;i<lsTable1.size();i++)
            initHospitalSpinner(lsTable1.get(i).hospital);

        for(int i=0;i<lsTable2.size();i++)
            initHospitalSpinner(lsTable2.get(i).hospital);

        for(int i=0;i<lsTable3.size();i++)
            initHospitalSpinner(lsTable3.get(i).hospital);

        // The save button is wired before the prefill; a click can only arrive after onCreate
        // returns, so it always sees the filled form.
        btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this::onSaveClicked);

        // A null map means the user has no saved row; the fields then keep their layout defaults
        // and every spinner stays at position 0.
        HashMap<String, String> map = getProceduralFromDB();
        if (map != null) {
            // Table 1
            lsTable1.get(0).patient.setText(map.get("manual_pulse_patient"));
            lsTable1.get(0).worker.setText(map.get("manual_pulse_worker"));
            // Selects the spinner item whose text equals the stored hospital text; when none
            // matches, the spinner keeps its current position.
            setupSpinnerSelection(lsTable1.get(0).hospital, map.get("manual_pulse_hospital"));

            lsTable1.get(1).patient.setText(map.get("manual_bp_patient"));
            lsTable1.get(1).worker.setText(map.get("manual_bp_worker"));
            setupSpinnerSelection(lsTable1.get(1).hospital, map.get("manual_bp_hospital"));

            lsTable1.get(2).patient.setText(map.get("apply_cardiac_mon_patient"));
            lsTable1.get(2).worker.setText(map.get("apply_cardiac_mon_worker"));
            setupSpinnerSelection(lsTable1.get(2).hospital, map.get("apply_cardiac_mon_hospital"));

            lsTable1.get(3).patient.setText(map.get("count_rr_patient"));
            lsTable1.get(3).worker.setText(map.get("count_rr_worker"));
            setupSpinnerSelection(lsTable1.get(3).hospital, map.get("count_rr_hospital"));

            lsTable1.get(4).patient.setText(map.get("temperature_recording_patient"));
            lsTable1.get(4).worker.setText(map.get("temperature_recording_worker"));
            setupSpinnerSelection(lsTable1.get(4).hospital, map.get("temperature_recording_hospital"));

            lsTable1.get(5).patient.setText(map.get("apply_O2_saturation_patient"));
            lsTable1.get(5).worker.setText(map.get("apply_O2_saturation_worker"));
            setupSpinnerSelection(lsTable1.get(5).hospital, map.get("apply_O2_saturation_hospital"));

            lsTable1.get(6).patient.setText(map.get("glasgow_coma_patient"));
            lsTable1.get(6).worker.setText(map.get("glasgow_coma_worker"));
            setupSpinnerSelection(lsTable1.get(6).hospital, map.get("glasgow_coma_hospital"));

            lsTable1.get(7).patient.setText(map.get("IV_cannulation_patient"));
            lsTable1.get(7).worker.setText(map.get("IV_cannulation_worker"));
            setupSpinnerSelection(lsTable1.get(7).hospital, map.get("IV_cannulation_hospital"));

            lsTable1.get(8).patient.setText(map.get("take_venous_blood_patient"));
            lsTable1.get(8).worker.setText(map.get("take_venous_blood_worker"));
            setupSpinnerSelection(lsTable1.get(8).hospital, map.get("take_venous_blood_hospital"));

            lsTable1.get(9).patient.setText(map.get("blood_gas_interpretation_patient"));
            lsTable1.get(9).worker.setText(map.get("blood_gas_interpretation_worker"));
            setupSpinnerSelection(lsTable1.get(9).hospital, map.get("blood_gas_interpretation_hospital"));

            lsTable1.get(10).patient.setText(map.get("perform_12_lead_patient"));
            lsTable1.get(10).worker.setText(map.get("perform_12_lead_worker"));
            setupSpinnerSelection(lsTable1.get(10).hospital, map.get("perform_12_lead_hospital"));

            lsTable1.get(11).patient.setText(map.get("ecg_interpretation_patient"));
            lsTable1.get(11).worker.setText(map.get("ecg_interpretation_worker"));
            setupSpinnerSelection(lsTable1.get(11).hospital, map.get("ecg_interpretation_hospital"));

            lsTable1.get(12).patient.setText(map.get("glucose_measurement_patient"));
            lsTable1.get(12).worker.setText(map.get("glucose_measurement_worker"));
            setupSpinnerSelection(lsTable1.get(12).hospital, map.get("glucose_measurement_hospital"));

            lsTable1.get(13).patient.setText(map.get("urinalysis_pregnancy_test_patient"));
            lsTable1.get(13).worker.setText(map.get("urinalysis_pregnancy_test_worker"));
            setupSpinnerSelection(lsTable1.get(13).hospital, map.get("urinalysis_pregnancy_test_hospital"));

            lsTable1.get(14).patient.setText(map.get("urinalysis_interpretation_patient"));
            lsTable1.get(14).worker.setText(map.get("urinalysis_interpretation_worker"));
            setupSpinnerSelection(lsTable1.get(14).hospital, map.get("urinalysis_interpretation_hospital"));

            lsTable1.get(15).patient.setText(map.get("interpretation_cxr_patient"));
            lsTable1.get(15).worker.setText(map.get("interpretation_cxr_worker"));
            setupSpinnerSelection(lsTable1.get(15).hospital, map.get("interpretation_cxr_hospital"));

            lsTable1.get(16).patient.setText(map.get("limb_xray_patient"));
            lsTable1.get(16).worker.setText(map.get("limb_xray_worker"));
            setupSpinnerSelection(lsTable1.get(16).hospital, map.get("limb_xray_hospital"));

            // Index 17 pairs with the ct_brain columns, keeping the same position as the CT brain
            // row in lsTable1.
            lsTable1.get(17).patient.setText(map.get("ct_brain_patient"));
            lsTable1.get(17).worker.setText(map.get("ct_brain_worker"));
            setupSpinnerSelection(lsTable1.get(17).hospital, map.get("ct_brain_hospital"));

            lsTable1.get(18).patient.setText(map.get("perform_sepsis_screen_patient"));
            lsTable1.get(18).worker.setText(map.get("perform_sepsis_screen_worker"));
            setupSpinnerSelection(lsTable1.get(18).hospital, map.get("perform_sepsis_screen_hospital"));

            lsTable1.get(19).patient.setText(map.get("measure_record_visual_acuity_patient"));
            lsTable1.get(19).worker.setText(map.get("measure_record_visual_acuity_worker"));
            setupSpinnerSelection(lsTable1.get(19).hospital, map.get("measure_record_visual_acuity_hospital"));

            // Table 2
            lsTable2.get(0).patient.setText(map.get("basic_life_support_patient"));
            lsTable2.get(0).worker.setText(map.get("basic_life_support_worker"));
            setupSpinnerSelection(lsTable2.get(0).hospital, map.get("basic_life_support_hospital"));

            lsTable2.get(1).patient.setText(map.get("advanced_life_support_patient"));
            lsTable2.get(1).worker.setText(map.get("advanced_life_support_worker"));
            setupSpinnerSelection(lsTable2.get(1).hospital, map.get("advanced_life_support_hospital"));

            lsTable2.get(2).patient.setText(map.get("ultrasound_patient"));
            lsTable2.get(2).worker.setText(map.get("ultrasound_worker"));
            setupSpinnerSelection(lsTable2.get(2).hospital, map.get("ultrasound_hospital"));

            lsTable2.get(3).patient.setText(map.get("logroll_removal_spinal_board_patient"));
            lsTable2.get(3).worker.setText(map.get("logroll_removal_spinal_board_worker"));
            setupSpinnerSelection(lsTable2.get(3).hospital, map.get("logroll_removal_spinal_board_hospital"));

            lsTable2.get(4).patient.setText(map.get("application_bundle_patient"));
            lsTable2.get(4).worker.setText(map.get("application_bundle_worker"));
            setupSpinnerSelection(lsTable2.get(4).hospital, map.get("application_bundle_hospital"));

            lsTable2.get(5).patient.setText(map.get("setup_attach_IV_patient"));
            lsTable2.get(5).worker.setText(map.get("setup_attach_IV_worker"));
            setupSpinnerSelection(lsTable2.get(5).hospital, map.get("setup_attach_IV_hospital"));

            lsTable2.get(6).patient.setText(map.get("take_arterial_blood_patient"));
            lsTable2.get(6).worker.setText(map.get("take_arterial_blood_worker"));
            setupSpinnerSelection(lsTable2.get(6).hospital, map.get("take_arterial_blood_hospital"));

            // Table 3
            lsTable3.get(0).patient.setText(map.get("manual_manoeuvers_airway_patient"));
            lsTable3.get(0).worker.setText(map.get("manual_manoeuvers_airway_worker"));
            setupSpinnerSelection(lsTable3.get(0).hospital, map.get("manual_manoeuvers_airway_hospital"));

            lsTable3.get(1).patient.setText(map.get("insertion_airway_adjuncts_patient"));
            lsTable3.get(1).worker.setText(map.get("insertion_airway_adjuncts_worker"));
            setupSpinnerSelection(lsTable3.get(1).hospital, map.get("insertion_airway_adjuncts_hospital"));

            lsTable3.get(2).patient.setText(map.get("administration_inotropes_patient"));
            lsTable3.get(2).worker.setText(map.get("administration_inotropes_worker"));
            setupSpinnerSelection(lsTable3.get(2).hospital, map.get("administration_inotropes_hospital"));

            lsTable3.get(3).patient.setText(map.get("meausre_perf_patient"));
            lsTable3.get(3).worker.setText(map.get("meausre_perf_worker"));
            setupSpinnerSelection(lsTable3.get(3).hospital, map.get("meausre_perf_hospital"));

            lsTable3.get(4).patient.setText(map.get("application_local_anesthetic_patient"));
            lsTable3.get(4).worker.setText(map.get("application_local_anesthetic_worker"));
            setupSpinnerSelection(lsTable3.get(4).hospital, map.get("application_local_anesthetic_hospital"));

            lsTable3.get(5).patient.setText(map.get("suturing_wound_patient"));
            lsTable3.get(5).worker.setText(map.get("suturing_wound_worker"));
            setupSpinnerSelection(lsTable3.get(5).hospital, map.get("suturing_wound_hospital"));

            lsTable3.get(6).patient.setText(map.get("application_pop_patient"));
            lsTable3.get(6).worker.setText(map.get("application_pop_worker"));
            setupSpinnerSelection(lsTable3.get(6).hospital, map.get("application_pop_hospital"));

            lsTable3.get(7).patient.setText(map.get("taking_blood_culture_patient"));
            lsTable3.get(7).worker.setText(map.get("taking_blood_culture_worker"));
            setupSpinnerSelection(lsTable3.get(7).hospital, map.get("taking_blood_culture_hospital"));
        }
    }

    /**
     * Handles the up arrow enabled in onCreate by going back; other items fall through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            super.onBackPressed();
        }

        // Reached for the home item too, after the back call, so the superclass still sees every
        // selection.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Linear search over the adapter's items, comparing each item's toString with strText and
     * selecting the first match. A null strText never matches because equals(null) is false, so
     * missing map values leave the selection alone. Example: items at positions 0 to 3 and stored
     * text equal to the item at position 2 selects position 2 and stops.
     */
    private void setupSpinnerSelection(Spinner spinner, String strText) {
        SpinnerAdapter adapter = spinner.getAdapter();
        int count = adapter.getCount();
        for (int i=0;i<count;i++) {
            if (adapter.getItem(i).toString().equals(strText)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Counts only lsTable1 rows where patient and worker text are both non-empty and a hospital
     * other than position 0 is chosen; lsTable2 and lsTable3 never count. Text is not trimmed, so
     * a single space counts as filled. Example: 16 complete rows give 16 >= 16, true; 15 give
     * false and trigger the confirmation dialog.
     */
    private boolean isMinimumFulfilled() {
        int completeRows = 0;
        for (int i=0;i<lsTable1.size();i++) {
            ProcedureRecord rec = lsTable1.get(i);
            if (!rec.patient.getText().toString().isEmpty() && !rec.worker.getText().toString().isEmpty() && rec.hospital.getSelectedItemPosition() != 0) {
                completeRows++;
            }
        }
        return completeRows >= MIN_MANDATORY_QUESTION;
    }

    /**
     * Rejects any row in the three tables that is only partly filled: the first group is true when
     * some part is empty, the second when some part is filled, and both together mean a mix.
     * Example: patient "3", worker empty, hospital 0 makes both groups true and returns false. An
     * all-empty row makes the second group false and passes, so blank rows are allowed. Returns at
     * the first bad row.
     */
    private boolean validateForm() {
        for (int i=0;i<lsTable1.size();i++) {
            ProcedureRecord rec = lsTable1.get(i);
            if (
                    (
                            rec.patient.getText().toString().isEmpty() ||
                                    rec.worker.getText().toString().isEmpty() ||
                                    rec.hospital.getSelectedItemPosition() == 0
                    ) && (
                            !rec.patient.getText().toString().isEmpty() ||
                                    !rec.worker.getText().toString().isEmpty() ||
                                    rec.hospital.getSelectedItemPosition() != 0
                    )
            ) {
                return false;
            }
        }

        // Same all-or-nothing rule for lsTable2.
        for (int i=0;i<lsTable2.size();i++) {
            ProcedureRecord rec = lsTable2.get(i);
            if (
                    (
                            rec.patient.getText().toString().isEmpty() ||
                                    rec.worker.getText().toString().isEmpty() ||
                                    rec.hospital.getSelectedItemPosition() == 0
                    ) && (
                            !rec.patient.getText().toString().isEmpty() ||
                                    !rec.worker.getText().toString().isEmpty() ||
                                    rec.hospital.getSelectedItemPosition() != 0
                    )
            ) {
                return false;
            }
        }

        // Same all-or-nothing rule for lsTable3.
        for (int i=0;i<lsTable3.size();i++) {
            ProcedureRecord rec = lsTable3.get(i);
            if (
                    (
                            rec.patient.getText().toString().isEmpty() ||
                                    rec.worker.getText().toString().isEmpty() ||
                                    rec.hospital.getSelectedItemPosition() == 0
                    ) && (
                            !rec.patient.getText().toString().isEmpty() ||
                                    !rec.worker.getText().toString().isEmpty() ||
                                    rec.hospital.getSelectedItemPosition() != 0
                    )
            ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Adapts the dialog's positive-button callback to add(); which button was pressed is not
     * examined.
     */
    private void confirmSave(DialogInterface dialog, int which) {
        add();
    }

    /**
     * Order matters: validateForm runs first, so the minimum check and add() only ever see rows
     * that are complete or completely empty.
     */
    private void onSaveClicked(View v) {
        if (validateForm()) {
            // Enough complete lsTable1 rows saves at once; fewer asks the user first.
            if (isMinimumFulfilled())
            {
                add();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Notification");
                builder.setMessage("The record is not fulfil the minimum requirement.\nAre you sure to save the record?");


                // Saving after confirmation goes through the same add() as the direct path.
                builder.setPositiveButton("Yes", (dialog, which) -> confirmSave(dialog, which));

                // The empty listener just dismisses the dialog; the form stays open with its input
                // intact and nothing is written.
                builder.setNegativeButton("No", (dialog, which) -> {});

                builder.show();
            }

        } else {
            // Any partly filled row blocks the save entirely; this dialog offers no way to save
            // anyway.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Notification");
            builder.setMessage("For each row, the patient, worker and hospital should be filled in all OR keep all empty.");

            builder.setNegativeButton("OK", (dialog, which) -> {});

            builder.show();
        }
    }

    /**
     * Builds one positional INSERT with no column list: null first, today's date, the user name,
     * the literal 'no', then patient, worker and hospital for each row of lsTable1, lsTable2 and
     * lsTable3 in order. That is 4 + 3 × 35 = 109 values, so the table must have exactly that many
     * columns in this order. On success it shows a toast and closes the screen.
     */
    public void add(){
        try {
            SQLiteDatabase db = null;
            try {
                // Locale.US keeps the date digits and separators fixed whatever the device locale
                // is, e.g. 2024-03-05 style text.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Date date = new Date();

                StringBuilder sb = new StringBuilder();
                // Values bound to the "?" placeholders, in order
                List<Object> args = new LinkedList<>();

                sb.append("insert into ");
                sb.append("AE_PRACTICAL_PROCEDURAL_2017");
                sb.append(" values(");
                sb.append("null");
                sb.append(", '").append(dateFormat.format(date)).append("'");
                sb.append(",?");
                args.add(String.valueOf(AppConfig.userName));
                sb.append(",").append("'no'");

                // Write Table 1
                for(int i=0;i<lsTable1.size();i++) {
                    sb.append(",?");
                    args.add(lsTable1.get(i).patient.getText().toString());
                    sb.append(",?");
                    args.add(lsTable1.get(i).worker.getText().toString());
                    // Position 0 stores an empty literal instead of the first item's text, so a
                    // row without a hospital keeps no hospital label.
                    if (lsTable1.get(i).hospital.getSelectedItemPosition() == 0) {
                        sb.append(",").append("''");
                    } else {
                        // The chosen item's display text is stored, which is what
                        // setupSpinnerSelection later compares against when prefilling.
                        sb.append(",'").append(lsTable1.get(i).hospital.getSelectedItem().toString()).append("'");
                    }
                }

                // Write Table 2
                for(int i=0;i<lsTable2.size();i++) {
                    sb.append(",?");
                    args.add(lsTable2.get(i).patient.getText().toString());
                    sb.append(",?");
                    args.add(lsTable2.get(i).worker.getText().toString());
                    if (lsTable2.get(i).hospital.getSelectedItemPosition() == 0) {
                        sb.append(",").append("''");
                    } else {
                        // String.format yields the same text as the append form used for lsTable1.
                        sb.append(String.format(",'%s'", lsTable2.get(i).hospital.getSelectedItem().toString()));
                    }
                }

                // Write Table 3
                for(int i=0;i<lsTable3.size();i++) {
                    sb.append(",?");
                    args.add(lsTable3.get(i).patient.getText().toString());
                    sb.append(",?");
                    args.add(lsTable3.get(i).worker.getText().toString());
                    if (lsTable3.get(i).hospital.getSelectedItemPosition() == 0) {
                        sb.append(",").append("''");
                    } else {
                        sb.append(String.format(",'%s'", lsTable3.get(i).hospital.getSelectedItem().toString()));
                    }
                }

                // The statement now holds 71 placeholders: one for the user name plus two per row
                // for 35 rows, matching the size of args.
                sb.append(")");

                // Prints the statement with placeholders unfilled, so the logged text omits the
                // patient, worker and user values.
                System.out.println("sql: " +sb.toString());


                // The database is opened only after the statement is built, so nothing above can
                // leave it open.
                db = DatabaseHelper.openEventLogDatabase();

                // The delete and the insert stand or fall together, so a failed insert keeps the
                // user's earlier record.
                db.beginTransaction();
                try {
                    // The delete runs before the insert, so after a successful save this row is
                    // the user's only one and getProceduralFromDB reads it back. Other users' rows
                    // stay.
                    db.delete("AE_PRACTICAL_PROCEDURAL_2017", "SID = ?", new String[]{String.valueOf(AppConfig.userName)});
                    // execSQL binds args to the placeholders in list order, which is why each
                    // args.add directly follows the matching ",?" append.
                    db.execSQL(sb.toString(), args.toArray());
                    // If the delete or insert throws, this line is skipped and endTransaction
                    // rolls both back.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                // Closes the database whether the transaction committed or threw; the null check
                // covers a failure inside openEventLogDatabase.
                if (db != null)
                    db.close();
            }

            // Only reached when no exception escaped, so the toast and finish confirm a committed
            // save.
            Toast.makeText(this,"Record Added", Toast.LENGTH_SHORT).show();
            finish();
        } catch (SQLiteException e) {
            // The screen stays open, so the user can try again
            Log.e("AE add procedural", e.toString());
            Toast.makeText(this, "Fail to add record", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Attaches the shared adapter and a colour listener to one spinner; the drop-down resource is
     * set again on the shared adapter for each spinner, which gives the same result each time.
     */
    private void initHospitalSpinner(Spinner spinner) {
        spinnerAdapterHospital.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapterHospital);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Show a chosen hospital (any item but the first) in black
                if (position != 0 && parent.getChildCount() >= 1) {
                    ((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);
                }
            }

            // No action is needed when the selection disappears, since the text colour is left as
            // it was.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Returns the newest row for the current user (highest id, LIMIT 0, 1 meaning offset 0 and one
     * row) as column name to string value, or null when the user has none. SQLite treats the sid
     * here and SID in add() as the same column, since identifiers are case-insensitive. Each call
     * opens and closes its own database handle.
     */
    private HashMap<String, String> getProceduralFromDB() {
        String selectQuery = "SELECT * FROM AE_PRACTICAL_PROCEDURAL_2017 WHERE sid = ? order by id desc LIMIT 0, 1";
        HashMap<String, String> map = new HashMap<>();

        SQLiteDatabase db = DatabaseHelper.openEventLogDatabase();
        // Try-with-resources closes the cursor before the finally block closes the database,
        // including on the early null return.
        try (Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(AppConfig.userName)})) {
            // From its starting position before the first row, moveToNext reports whether any row
            // exists; moveToFirst then puts the cursor on that single row.
            if (cursor.moveToNext()) {
                if (cursor.moveToFirst()) {
                    // Every column is copied, including the leading ones written by add(), so
                    // onCreate can look values up by column name.
                    for (int i=0;i<cursor.getColumnCount();i++) {
                        System.out.println("getColumnName: " +cursor.getColumnName(i) + ", value: " + cursor.getString(i));
                        map.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
            } else {
                // The return inside try still runs the cursor close and the finally block.
                return null;
            }
        } finally {
            if(db!=null) db.close();
        }

        return map;
    }
}
