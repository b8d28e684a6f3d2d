package com.calvero.printagent

import android.app.Activity

class MainActivity : Activity()
